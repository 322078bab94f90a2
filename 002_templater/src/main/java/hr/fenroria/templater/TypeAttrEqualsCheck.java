/*
 * A predicate over relationship elements that is true only when the Type attribute equals the
 * notes-slide relationship type from DocxUtils.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TypeAttrEqualsCheck extends AbstractFunction1<Element,Object> implements Serializable {
    @Override
    public final Object apply(Element element) {
        String typeAttr = element.getAttribute("Type");
        String notesType = DocxUtils.NOTES_SLIDE_REL_TYPE;
        // The null test before typeAttr.equals means a null attribute value gives false rather
        // than throwing.
        return BoxesRunTime.boxToBoolean(typeAttr != null && typeAttr.equals(notesType));
    }

    public TypeAttrEqualsCheck() {}
}
