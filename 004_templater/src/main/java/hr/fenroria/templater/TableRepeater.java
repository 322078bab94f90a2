/*
 * Writes Table data into successive table rows, one row per applyInt(i) call. The shared cell
 * holder points at an element whose w:tc children are cells; the call picks the child at position
 * rowIndex, then for every position r in RangeFactory.apply(0, columnIndex) renders cell r of
 * table row i into that cell with TemplateWriter.processValue. It then moves cell to the next
 * element sibling, so the next call writes the next row and calls must come in row order.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TableRepeater extends AbstractIntFunction implements Serializable {
    public TableRepeater(TemplateWriter writer, Table table, TemplateRenderer context, int columnIndex,
                         boolean repeatFlag, boolean headerFlag, int rowIndex,
                         LazyStringSetHolder cell) {
        this.writer = writer;
        this.table = table;
        this.context = context;
        this.columnIndex = columnIndex;
        this.repeatFlag = repeatFlag;
        this.headerFlag = headerFlag;
        this.rowIndex = rowIndex;
        this.cell = cell;
    }

    final TemplateWriter writer;
    public final Table table;
    public final TemplateRenderer context;
    private final int columnIndex;
    public final boolean repeatFlag;
    public final boolean headerFlag;
    private final int rowIndex;
    private final LazyStringSetHolder cell;

    /**
     * Renders the cells of one table row into a single template cell; cellRef starts at the chosen
     * cell and takes each processValue result, so each value builds on the element the previous
     * one returned.
     */
    final class TableCellWriter extends AbstractIntFunction implements Serializable {

        public TableCellWriter(LazyStringSetHolder cellRef,
                               int columnIndex) {
            this.cellRef = cellRef;
            this.index = columnIndex;
        }

        private final LazyStringSetHolder cellRef;
        private final int index;

        @Override
        public final void applyInt(int r) {
            // The cast requires table to be an IndexedRows, else a ClassCastException is thrown;
            // index, the outer call's argument, selects the row and r the cell in it.
            Object cellValue = ((IndexedRows) TableModels.rowOf((IndexedRows) table, index)).cellAt(r);
            // r == 0 marks the first value written into this template cell.
            cellRef.value =
                    writer.processValue((Element) cellRef.value, context, repeatFlag, headerFlag, r == 0,
                            cellValue);
        }

        @Override
        public final Object apply(Object o) {
            applyInt(BoxesRunTime.unboxToInt(o));
            return BoxedUnit.UNIT;
        }
    }

    @Override
    public final void applyInt(int index) {
        // get(rowIndex) picks a child by position, so the element in cell needs more than rowIndex
        // w:tc children.
        LazyStringSetHolder cellHolder = LazyStringSetHolder.of((Element)
                XmlNodes.childElementsNamed((Element) cell.value, WordmlTags.MODULE$.cellTag)
                        .get(rowIndex));
        // For example, with columnIndex 2 the loop below runs r over the range's elements from
        // start to last, writing table cells r in that order.
        Range columns = RangeFactory.apply(0, columnIndex);
        Transformer2 cellWriter = new TableCellWriter(cellHolder, index);
        // walk the range from its start up to and including its last element
        if (!columns.isEmpty) {
            int r = columns.start;
            while (true) {
                cellWriter.applyInt(r);
                if (r == columns.last) {
                    break;
                }
                r += columns.step;
            }
        }
        // Advancing here makes the next call land on the following sibling; it happens even when
        // the range is empty.
        cell.value = XmlNodes.nextElementSibling((Element) cell.value);
    }

    /**
     * Boxed entry point: unboxes the argument to an int and returns the unit value.
     */
    @Override
    public final Object apply(Object o) {
        applyInt(BoxesRunTime.unboxToInt(o));
        return BoxedUnit.UNIT;
    }
}
