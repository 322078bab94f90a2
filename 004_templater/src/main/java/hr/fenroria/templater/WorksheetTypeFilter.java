/*
 * Accepts an element whose Type attribute equals DomHelper's worksheet type; the DOM returns an
 * empty string rather than null when the attribute is absent.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class WorksheetTypeFilter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object t) {
        String typeAttr = ((Element) t).getAttribute("Type");
        String worksheetType = DomHelper.MODULE$.worksheetType;
        return (typeAttr == null) ? worksheetType == null : typeAttr.equals(worksheetType);
    }

    public WorksheetTypeFilter() {
    }
}
