/*
 * Copies template rows for one document part at a time and records the outcome. For each part it
 * narrows the template cells and coordinate pairs to that part, unless told to use them all. It
 * then derives the bounding cell range from the pairs' columns and rows. It asks the outer
 * templater's renderer to copy the rows over that range, passing along the fixed column index.
 * Each result, paired with its part, is appended to a results list shared with the caller.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Copies the rows of the given cells within the range they cover in the source
 *
 */
final class RowRangeCopier extends AbstractFunction implements Mapper {
    private final XlsxTemplater $outer;
    private final int columnIndex;
    private final TemplateCell[] cells;
    /**
     * When true, every cell and pair is used as is for each part, and no per-part filtering
     * happens.
     */
    private final boolean useAll;
    private final Pair[] tuples;
    private final ArrayList results;

    @Override
    public final Object apply(Object bv) {
        DocumentSource bv_1 = (DocumentSource) bv;
        RowRangeCopier $outer = this;
        TemplateCell[] localCells = $outer.useAll ? $outer.cells :
                ((TemplateCell[]) NumberChecks.MODULE$.wrap($outer.cells).filter(
                        new RowFilter(bv_1)));
        Pair[] localTuples = $outer.useAll ? $outer.tuples : ((Pair[]) NumberChecks.MODULE$.wrap($outer.tuples).filter(
                new TupleFilter(bv_1)));
        // Reads the row element of the first remaining cell, so at least one cell must survive the
        // filter. When that cell has no row element, the fallback supplied by StreamFactoryImpl is
        // used.
        Element row = ElementOps.getOrElse(localCells[0].cellInfo.rowElement(), new StreamFactoryImpl());
        int[] colIndices = (int[]) NumberChecks.MODULE$.wrap(localTuples).map(
                new ExtractCol(), ArrayBuilders.MODULE$.forType(Flags.MODULE$.intType));
        int[] rowIndices = (int[]) NumberChecks.MODULE$.wrap(localTuples).map(
                new ExtractRow(), ArrayBuilders.MODULE$.forType(Flags.MODULE$.intType));
        // Bounds are the minimum and maximum column, then the minimum and maximum row, over all
        // remaining pairs. For pairs with columns named B and D and rows 3 and 7, the normal range
        // text is B3:D7.
        Quad bounds = new Quad(
                NumberChecks.MODULE$.wrapInts(colIndices).min(Orderings.IntOrdering.MODULE$),
                NumberChecks.MODULE$.wrapInts(colIndices).max(Orderings.IntOrdering.MODULE$),
                NumberChecks.MODULE$.wrapInts(rowIndices).min(Orderings.IntOrdering.MODULE$),
                NumberChecks.MODULE$.wrapInts(rowIndices).max(Orderings.IntOrdering.MODULE$)
        );
        Quad copy;
        int fc = NumberUnbox.unboxInt((copy = new Quad(bounds.first, bounds.second, bounds.third, bounds.fourth)).first);
        int lc = NumberUnbox.unboxInt(copy.second);
        int fr = NumberUnbox.unboxInt(copy.third);
        int lr = NumberUnbox.unboxInt(copy.fourth);
        String from = RangeParser.MODULE$.columnName(fc);
        String to = RangeParser.MODULE$.columnName(lc);
        CellRange range;
        // When any cell carries the whole-column flag, the range starts at row 1 and ends at the
        // index attribute of the last row element beside this row. For example, a last row
        // carrying index 40 gives B1:D40. At least one row element must be present there.
        if (NumberChecks.MODULE$.wrap(localCells).exists(new ExtractWholeColumnFlag())) {
            // whole columns: from the first row down to the last row element of the sheet
            ArrayList rows = XmlNodes.MODULE$.filterByName(DomUtil.MODULE$.children(row.getParentNode()), XmlNames.MODULE$.rowTag);
            Element lastRow = (Element) rows.get(rows.size() - 1);
            int lastRowIndex = DomUtil.MODULE$.parseInt(lastRow.getAttribute(XmlNames.MODULE$.rowIndexAttribute));
            range = RangeParser.MODULE$.parse(bv_1, new StringAppender().append(from).append("1:").append(to).append(lastRowIndex).toString());
        } else {
            range = RangeParser.MODULE$.parse(bv_1, new StringAppender().append(from).append(fr).append(":").append(to).append(lr).toString());
        }
        // The shared list's add result is returned, so the mapper's value is a boolean rather than
        // the new part.
        return $outer.results.add(new XlsxTemplater.ResizedPart(bv_1, $outer.$outer.renderer.copyRows(localCells, bv_1, row, range, $outer.columnIndex)));
    }

    public RowRangeCopier(final XlsxTemplater $outer, final int columnIndex, final TemplateCell[] cells, final boolean useAll, final Pair[] tuples, final ArrayList results) {
        if ($outer == null) throw null;
        this.$outer = $outer;
        this.columnIndex = columnIndex;
        this.cells = cells;
        this.useAll = useAll;
        this.tuples = tuples;
        this.results = results;
    }
}
