/*
 * Filter for relationship elements: it returns true when the Type attribute exactly equals the
 * table relationship type, which is how SheetCopier picks out the links TableRelinker replaces.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TableTypeMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element element) {
        String attribute = element.getAttribute("Type");
        String tableRelType = DocxXmlUtils.instance.tableRelType;
        return BoxesRunTime.boxToBoolean(attribute == null ? tableRelType == null : attribute.equals(tableRelType));
    }

    public TableTypeMatcher() {
    }
}
