/*
 * Accepts an element whose Type attribute equals DomHelper's table type; the DOM returns an empty
 * string, not null, when the attribute is missing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TableTypeFilter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object t) {
        String typeAttr = ((Element) t).getAttribute("Type");
        String tableType = DomHelper.MODULE$.tableType;
        return typeAttr == null ? tableType == null : typeAttr.equals(tableType);
    }

    public TableTypeFilter() {
    }
}
