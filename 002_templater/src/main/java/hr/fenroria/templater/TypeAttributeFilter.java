/*
 * Predicate on relationship elements that is true when the Type attribute exactly equals
 * DocxUtils.SLIDE_REL_TYPE; under DOM, a missing attribute reads as an empty string.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TypeAttributeFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        String type = ((Element) v1).getAttribute("Type");
        String expected = DocxUtils.SLIDE_REL_TYPE;
        return BoxesRunTime.boxToBoolean(type != null && type.equals(expected));
    }

    public TypeAttributeFilter() {}
}
