/*
 * Holds an element with its optional table, its cells and the sqref strings to use for it, all
 * settled once at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;

final class RowContext {
    final boolean sqrefMissing;
    private final Option<String[]> sqrefOption;
    Option<CellInfo> range;
    public final Option<RowInfo> table;
    final String[] sqrefs;
    public final Element element;

    final ColumnInfo[] cells;

    /**
     * Nearest ancestor named Constants.Tags.row; getRowIndex reads its "r", or returns 0 when
     * there is no such ancestor.
     */
    public final Element getCell() {
        return DocxXmlUtils.instance.findAncestorByName(this.element, Constants.Tags.row);
    }

    public final int getRowIndex() {
        Element rowElement = this.getCell();
        if (ElementUtil.instance.isNotNull(rowElement)) {
            return DocxXmlUtils.instance.parseDecimal(ElementUtil.instance.toElement(rowElement).getAttribute("r"));
        }
        return 0;
    }

    public RowContext(Element rowElement, Option<RowInfo> table, ColumnInfo[] cells, Option<String[]> explicitSqrefs, Option<CellInfo> explicitRange) {
        this.element = rowElement;
        this.table = table;
        this.cells = cells;
        this.range = explicitRange;
        // Records only whether explicit sqrefs were given, independent of the fallback picked
        // next.
        this.sqrefMissing = explicitSqrefs.isEmpty();
        // Explicit sqrefs win. Without them, a missing table gives an empty array, while a present
        // table gives None, so sqrefs falls back to the string form of the enclosing row element.
        this.sqrefOption = explicitSqrefs.isDefined() ? explicitSqrefs : (table.isEmpty() ? EmptyRanges.instance.emptyRanges : (Option) None$.MODULE$);
        String[] sqrefs;
        Option<String[]> opt = this.sqrefOption;
        if (opt.isDefined()) {
            sqrefs = opt.get();
        } else {
            sqrefs = new String[1];
            sqrefs[0] = DocxXmlUtils.instance.asString(ElementUtil.instance.toElement(this.getCell()));
        }
        this.sqrefs = sqrefs;
    }
}
