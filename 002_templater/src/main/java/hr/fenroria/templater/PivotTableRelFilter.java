/*
 * Accepts relationship elements whose Type attribute equals the pivot table relationship type
 * exactly; a missing Type reads as an empty string and never matches.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PivotTableRelFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element element) {
        String type = element.getAttribute("Type");
        String relType = DocxUtils.PIVOT_TABLE_REL_TYPE;
        return BoxesRunTime.boxToBoolean(type != null && type.equals(relType));
    }

    public PivotTableRelFilter() {
    }
}
