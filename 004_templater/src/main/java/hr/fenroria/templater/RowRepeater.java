/*
 * Writes list data into successive table rows, one row per applyInt(i) call. The shared cell
 * holder points at an element whose w:tc children are cells; the call picks the child at position
 * rowIndex, then for every position r in RangeFactory.apply(0, columnIndex) renders
 * items.get(i).get(r) into that cell with TemplateWriter.processValue. It then moves cell to the
 * next element sibling, so the next call writes the next row and calls must come in row order.
 */
package hr.fenroria.templater;

import java.util.List;

import org.w3c.dom.Element;

final class RowRepeater extends AbstractIntFunction implements Serializable {
    public RowRepeater(TemplateWriter writer, List items, TemplateRenderer context, int columnIndex, boolean repeatFlag, boolean headerFlag, int rowIndex, LazyStringSetHolder cell) {
        this.writer = writer;
        this.items = items;
        this.context = context;
        this.columnIndex = columnIndex;
        this.repeatFlag = repeatFlag;
        this.headerFlag = headerFlag;
        this.rowIndex = rowIndex;
        this.cell = cell;
    }

    final TemplateWriter writer;
    public final List items;
    public final TemplateRenderer context;
    private final int columnIndex;
    public final boolean repeatFlag;
    public final boolean headerFlag;
    private final int rowIndex;
    private final LazyStringSetHolder cell;

    /**
     * Renders the values of one list into a single cell; holder starts at the chosen cell and
     * takes each processValue result, so each value builds on the element the previous one
     * returned.
     */
    final class CellWriter extends AbstractIntFunction implements Serializable {
        public CellWriter(LazyStringSetHolder cellHolder, int columnIndex) {
            this.holder = cellHolder;
            this.index = columnIndex;
        }

        private final LazyStringSetHolder holder;
        private final int index;

        @Override
        public final void applyInt(int r) {
            // index, the outer call's argument, selects the list and r the element in it, so every
            // inner list needs an element at each position the range covers.
            Object value = ((List) items.get(index)).get(r);
            holder.value =
                    writer.processValue((Element) holder.value, context, repeatFlag, headerFlag, r == 0,
                            value);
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
        Range columns = RangeFactory.apply(0, columnIndex);
        Transformer2 cellWriter = new CellWriter(cellHolder, index);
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
