/*
 * Tests a relationship element and returns true only when its Type attribute matches
 * DocxUtils.NOTES_SLIDE_REL_TYPE.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TypeAttrNonNullCheck extends AbstractFunction1<Element,Object> implements Serializable {
    @Override
    public final Object apply(Element relationship) {
        String typeAttribute = relationship.getAttribute("Type");
        String notesType = DocxUtils.NOTES_SLIDE_REL_TYPE;
        // The attribute value is checked for null before equals is called on it, so a null value
        // yields false instead of an exception.
        return BoxesRunTime.boxToBoolean(typeAttribute != null && typeAttribute.equals(notesType));
    }

    public TypeAttrNonNullCheck() {}
}
