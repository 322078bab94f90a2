/*
 * Predicate that keeps a relationship element only when its Type attribute equals the pivot table
 * relationship type, with a null-aware comparison.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TypeMatcher extends AbstractFunction1<Element, Object> implements Serializable {

    public TypeMatcher() {
    }

    @Override
    public final Object apply(Element rel) {
        String type = rel.getAttribute("Type");
        String pivTabType = DocxXmlUtils.instance.pivotTableRelType;
        return ((type == null) ? (pivTabType == null) : type.equals(pivTabType));
    }
}
