/*
 * For each DocumentSource it is applied to, works out how the template cells on that part must be
 * expanded and appends XlsxTemplater.ResizedPart entries with the resulting row updates to the
 * shared results list. Cells are first narrowed to the part unless useAll is set. When every kept
 * cell satisfies MatchesArgCount, each buffered table of the part is expanded over the rows its
 * cells occupy. Otherwise the bounding box of the tuple coordinates is the range to expand. That
 * box is grown through the templater's expandRange when a cell's binding owner matches it, or else
 * taken from the first cell's table. The renderer's expandTable produces the row updates in both
 * cases.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

/**
 * Creates the resized sections of the cells for a document source
 *
 */
final class TableSectionExpander extends AbstractFunction implements Mapper {
    /**
     * Enclosing templater; its renderer and expandRange do the actual expansion.
     */
    public final XlsxTemplater $outer;
    /**
     * Passed unchanged to expandTable. On the non-table path a value of 1 renders no updates at
     * all.
     */
    public final int columnIndex;
    /**
     * Buffered tables visited on the table path. A size of exactly 1 means every kept cell is
     * taken to belong to that single table.
     */
    public final TableBuffer optional;
    private final TemplateCell[] cells;
    /**
     * When true, cells and tuples are used as given instead of being narrowed to each source.
     */
    private final boolean useAll;
    private final Pair[] tuples;
    /**
     * Shared output list; every apply call may append ResizedPart entries to it, so it accumulates
     * across all sources.
     */
    public final ArrayList results;

    @Override
    public final Object apply(Object bv) {
        DocumentSource bv_1 = (DocumentSource) bv;
        TableSectionExpander $outer = this;
        // With useAll every cell is kept; otherwise only the cells that SheetMatcherFilter accepts
        // for this source are kept.
        TemplateCell[] cls = $outer.useAll ? $outer.cells : (TemplateCell[]) NumberChecks.MODULE$.wrap($outer.cells).filter(new SheetMatcherFilter(bv_1));
        // An empty selection passes forall vacuously. It then adds no ResizedPart, because every
        // table finds no cells and returns Unit.
        if (NumberChecks.MODULE$.wrap(cls).forall(new MatchesArgCount())) {
            final class SheetTableMapper extends AbstractFunction implements Mapper {
                private final TableSectionExpander $outer;
                private final TemplateCell[] cellsCopy;
                private final DocumentSource sourceCopy;

                @Override
                public final Object apply(Object table) {
                    TableTemplate table_1 = (TableTemplate) table;
                    SheetTableMapper $outer1 = this;
                    // With a single buffered table, all kept cells are used; with several, only
                    // the cells matching the table's node binding are used.
                    TemplateCell[] cls = $outer1.$outer.optional.size == 1 ? $outer1.cellsCopy : (TemplateCell[]) new ArrayView.RefView<>($outer1.cellsCopy).filter(new MatchesNodeBinding(table_1));
                    if (new ArrayView.RefView<>(cls).nonEmpty()) {
                        // The span runs from the row of the cell least by ExtractDataValue to the
                        // row of the cell greatest by ExtractDataFlag. The columns are the table's
                        // own first and last columns.
                        int from = ((TemplateCell) new ArrayView.RefView<>(cls).minBy(new ExtractDataValue(), Orderings.IntOrdering.MODULE$)).cellInfo.rowIndex();
                        int to = ((TemplateCell) NumberChecks.MODULE$.wrap(cls).maxBy(new ExtractDataFlag(), Orderings.IntOrdering.MODULE$)).cellInfo.rowIndex();
                        // The table is passed boxed as the owning table, and both column cache
                        // arrays are the empty noSegments value.
                        SheetTemplater.CellRowUpdate[] groups = $outer1.$outer.$outer.renderer.expandTable(cls, $outer1.$outer.columnIndex, new CellRange(table_1.source, table_1.range.firstColumn, from, table_1.range.lastColumn, to), new Box(table_1), FileNameSanitizer.MODULE$.noSegments, FileNameSanitizer.MODULE$.noSegments);
                        // ArrayList.add returns true, so on this branch the mapper yields that
                        // Boolean rather than Unit.
                        return $outer1.$outer.results.add(new XlsxTemplater.ResizedPart($outer1.sourceCopy, groups));
                    } else {
                        return UnitValue.VALUE;
                    }
                }

                /**
                 * A null outer instance is rejected by throw null, which raises a
                 * NullPointerException before any field is set.
                 */
                public SheetTableMapper(final TableSectionExpander $outer, final TemplateCell[] cellsCopy, final DocumentSource sourceCopy) {
                    if ($outer == null) {
                        throw null;
                    } else {
                        this.$outer = $outer;
                        this.cellsCopy = cellsCopy;
                        this.sourceCopy = sourceCopy;
                        return;
                    }
                }
            }
            ((TableBuffer) $outer.optional.filter(new MissingRowSupplier(bv_1))).foreach(new SheetTableMapper($outer, cls, bv_1));
            return UnitValue.VALUE;
        } else {
            // Fallback path: tuples are narrowed to this source in the same way as the cells,
            // unless useAll is set.
            Pair[] alt = $outer.useAll ? $outer.tuples : (Pair[]) NumberChecks.MODULE$.wrap($outer.tuples).filter(new ExtractPairFirstName(bv_1));
            int[] cols = (int[]) NumberChecks.MODULE$.wrap(alt).map(new ExtractPairSecond(), ArrayBuilders.MODULE$.forType(Flags.MODULE$.intType));
            int[] rows = (int[]) NumberChecks.MODULE$.wrap(alt).map(new ExtractPairFirst(), ArrayBuilders.MODULE$.forType(Flags.MODULE$.intType));
            // Bounding box ordered as (min column, max column, min row, max row), with each tuple
            // read as (row, column). For tuples (3,2) and (5,4) it covers columns 2..4 and rows
            // 3..5.
            Quad bounds = new Quad(NumberChecks.MODULE$.wrapInts(cols).min(Orderings.IntOrdering.MODULE$), NumberChecks.MODULE$.wrapInts(cols).max(Orderings.IntOrdering.MODULE$), NumberChecks.MODULE$.wrapInts(rows).min(Orderings.IntOrdering.MODULE$), NumberChecks.MODULE$.wrapInts(rows).max(Orderings.IntOrdering.MODULE$));
            Quad copy;
            int fc = NumberUnbox.unboxInt((copy = new Quad(bounds.first, bounds.second, bounds.third, bounds.fourth)).first);
            int lc = NumberUnbox.unboxInt(copy.second);
            int fr = NumberUnbox.unboxInt(copy.third);
            int lr = NumberUnbox.unboxInt(copy.fourth);
            // The range is held in a MutableRef because expandRange replaces it below, and the
            // filters built over names take the reference instead of a fixed range.
            MutableRef names = MutableRef.create(new CellRange(bv_1, RangeParser.MODULE$.columnName(fc), fr, RangeParser.MODULE$.columnName(lc), lr));
            SheetTemplater.CellRowUpdate[] groups;
            // If any cell's binding owner matches the box, the range is grown by the templater's
            // expandRange, which also fills list with column caches.
            if (NumberChecks.MODULE$.wrap(cls).exists(new MatchesBindingOwner(names))) {
                ColumnCache[] columns = (ColumnCache[]) NumberChecks.MODULE$.wrap(cls).flatMap(new ExtractColumnArrayAlt(), ArrayBuilders.MODULE$.forType(Flags.MODULE$.forClass(ColumnCache.class)));
                // length is the number of distinct strings that ExtractNodeC yields over the
                // cells. Only column caches accepted by ColumnCountFilter with that number stay
                // candidates.
                int length = ((String[]) NumberChecks.MODULE$.wrap((Object[]) NumberChecks.MODULE$.wrap(cls).map(new ExtractNodeC(), ArrayBuilders.MODULE$.forType(Flags.MODULE$.forClass(String.class)))).distinct()).length;
                ArrayView matching = NumberChecks.MODULE$.wrap((Object[]) NumberChecks.MODULE$.wrap(columns).filter(new ColumnCountFilter(length)));
                // The candidate caches are mapped to ranges, filtered by ApplyFiltersToRows
                // against the tuples, and sorted by ExtractWholeColumnFlag. The first range, if
                // any, is passed to expandRange.
                Optional firstRange = NumberChecks.MODULE$.wrap((Object[]) NumberChecks.MODULE$.wrap((Object[]) NumberChecks.MODULE$.wrap((Object[]) matching.map(new ColumnRangeMapper(),
                        ArrayBuilders.MODULE$.forType(Flags.MODULE$.forClass(CellRange.class)))).filter(new ApplyFiltersToRows(alt))).sortBy(new ExtractWholeColumnFlag(), Orderings.IntOrdering.MODULE$)).headOption();
                ArrayList list = new ArrayList<>();
                names.value = $outer.$outer.expandRange(cls, (CellRange) names.value, length, firstRange, list);
                // Caches matching the expanded range through PairEqualsBinding are kept once each,
                // and every kept cache is removed from list before both arrays go to expandTable.
                ColumnCache[] kept = (ColumnCache[]) NumberChecks.MODULE$.wrap((Object[]) NumberChecks.MODULE$.wrap(columns).filter(new PairEqualsBinding(names, firstRange))).distinct();
                NumberChecks.MODULE$.wrap(kept).foreach(new RemoveFromList(list));
                // A columnIndex of 1 renders no updates, but the cells below still receive the
                // expanded range.
                SheetTemplater.CellRowUpdate[] updates = $outer.columnIndex == 1 ? new SheetTemplater.CellRowUpdate[0]
                        : $outer.$outer.renderer.expandTable(cls, $outer.columnIndex, (CellRange) names.value, (Optional) NoValue.MODULE$,
                        (ColumnCache[]) list.toArray(new ColumnCache[list.size()]), kept);
                Box box = new Box<>((CellRange) names.value);
                // cells without a range take the expanded one
                for (int i = 0; i < cls.length; i++) {
                    if (cls[i].cellInfo.range.isEmpty()) {
                        cls[i].cellInfo.range = box;
                    }
                }
                groups = updates;
            } else if ($outer.columnIndex != 1) {
                Optional table;
                CellRange tableRange = ((TableTemplate) (table = cls[0].cellInfo.table).get()).range;
                CellRange range = new CellRange(bv_1, tableRange.firstColumn, fr, tableRange.lastColumn, lr);
                ColumnCache[] columns = (ColumnCache[]) NumberChecks.MODULE$.wrap(cls).flatMap(new ExtractColumnArray(), ArrayBuilders.MODULE$.forType(Flags.MODULE$.forClass(ColumnCache.class)));
                // Column caches passing ColumnRangeFilter and those passing ColumnRangeCheck
                // against the table range become the two cache arrays, each deduplicated.
                ColumnCache[] rangeColumns = (ColumnCache[]) NumberChecks.MODULE$.wrap((Object[]) NumberChecks.MODULE$.wrap(columns).filter(new ColumnRangeFilter(tableRange))).distinct();
                ColumnCache[] checkedColumns = (ColumnCache[]) NumberChecks.MODULE$.wrap((Object[]) NumberChecks.MODULE$.wrap(columns).filter(new ColumnRangeCheck(tableRange))).distinct();
                groups = $outer.$outer.renderer.expandTable(cls, $outer.columnIndex, range, table, rangeColumns, checkedColumns);
            } else {
                groups = new SheetTemplater.CellRowUpdate[0];
            }
            // On this path exactly one ResizedPart is added per source, even when groups is empty.
            return $outer.results.add(new XlsxTemplater.ResizedPart(bv_1, groups));
        }
    }

    public TableSectionExpander(final XlsxTemplater $outer, final int columnIndex, final TableBuffer optional, final TemplateCell[] cells, final boolean useAll, final Pair[] tuples, final ArrayList results) {
        if ($outer == null) {
            throw null;
        } else {
            this.$outer = $outer;
            this.columnIndex = columnIndex;
            this.optional = optional;
            this.cells = cells;
            this.useAll = useAll;
            this.tuples = tuples;
            this.results = results;
        }
    }
}
