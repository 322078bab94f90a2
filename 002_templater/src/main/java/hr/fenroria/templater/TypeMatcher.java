/*
 * Predicate over relationship elements. It is true only when the Type attribute equals
 * DocxUtils.PIVOT_TABLE_REL_TYPE. The Boolean is boxed because the function's result type is
 * Object.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TypeMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        final String itemType = ((Element) v1).getAttribute("Type");
        final String relTypePT = DocxUtils.PIVOT_TABLE_REL_TYPE;
        return BoxesRunTime.boxToBoolean(itemType != null && itemType.equals(relTypePT));
    }

    public TypeMatcher() {
    }
}
