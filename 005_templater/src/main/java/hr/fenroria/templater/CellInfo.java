/*
 * Models a rectangular cell range on one sheet. Each column is kept both as a letter label and as
 * a zero-based index derived from it, alongside the row bounds and an absolute flag for each
 * corner. Ranges come from CellInfoCache parsing and are turned back into text by toReference and
 * toSheetReference. Some operations return new ranges (shiftRows, shiftColumns, expandToInclude),
 * while others change this one in place (grow, moveRows, moveColumns, setRowCount). Because
 * hashCode reads those mutable fields, a range held in a hashed collection must not be changed in
 * place. The nested NamedCell and IndexedCell describe single cells, as parsed text and as numeric
 * coordinates.
 */
package hr.fenroria.templater;

import java.util.Objects;

import scala.Option;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.Tuple2$mcII$sp;
import scala.collection.Iterator;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

/**
    * Cell range information: columns, rows, if they are absolute and sheet it belongs to.
    * Cells are internally referenced exactly with columns and rows:
    * - W column is column 22 (since A is column 0)
    */
final class CellInfo {

    /**
     * The range tests compare sheets with Objects.equals, so ranges on different sheets never
     * contain, overlap or equal each other.
     */
    final PackagePart sheet;
    /**
     * The absolute flags only decide where toReference writes $ markers; equals and hashCode
     * ignore them.
     */
    final boolean firstColAbsolute;
    final boolean firstRowAbsolute;
    /**
     * This label is public and mutable, but assigning it directly does not update startColIndex,
     * which every range test reads.
     */
    public String startColumn;
    /**
     * Rows keep the number as written in the reference (A1 is row 1), and rowCount counts both
     * ends inclusively.
     */
    public int startRow;
    final boolean lastColAbsolute;
    final boolean lastRowAbsolute;
    public String endColumn;
    /**
     * setRowCount, grow and moveRows change this in place.
     */
    int endRow;

    /**
     * Both indices are computed from the labels in the constructor, and all comparisons use these
     * indices rather than the labels.
     */
    int startColIndex;
    int endColIndex;

    /**
     * All four absolute flags are false, so toReference prints no $ markers for ranges built this
     * way.
     */
    public CellInfo(PackagePart sheet, String firstCol, int firstRow, String lastCol, int lastRow) {
        this(sheet, false, false, firstCol, firstRow, false, false, lastCol, lastRow);
    }

    public CellInfo(PackagePart sheet, boolean firstColAbsolute, boolean firstRowAbsolute, String startColumn, int startRow, boolean lastColAbsolute, boolean lastRowAbsolute, String endColumn, int endRow) {
        this.sheet = sheet;
        this.firstColAbsolute = firstColAbsolute;
        this.firstRowAbsolute = firstRowAbsolute;
        this.startColumn = startColumn;
        this.startRow = startRow;
        this.lastColAbsolute = lastColAbsolute;
        this.lastRowAbsolute = lastRowAbsolute;
        this.endColumn = endColumn;
        this.endRow = endRow;
        // Labels must be one or two uppercase letters because the index is computed
        // arithmetically: W gives 22, and AB gives 1 * 26 + 1 = 27.
        startColIndex = CellInfoCache.columnLabelIndex(startColumn);
        endColIndex = CellInfoCache.columnLabelIndex(endColumn);
    }

    /**
     * A cell as parsed from text: name holds the column label (for example AB), row holds the row
     * number, and the two flags record whether each part carried a $. Equality covers all four
     * fields.
     */
    public final static class NamedCell implements Product, Serializable {
        final String name;
        final int row;
        final boolean colAbsolute;
        final boolean rowAbsolute;

        public final String productPrefix() {
            return "NamedCell";
        }

        public final int productArity() {
            return 4;
        }

        /**
         * Elements come in constructor order, and any other index throws IndexOutOfBoundsException
         * carrying the index as its message.
         */
        public final Object productElement(int index) {
            switch (index) {
                case 0:
                    return name;
                case 1:
                    return BoxesRunTime.boxToInteger(row);
                case 2:
                    return BoxesRunTime.boxToBoolean(colAbsolute);
                case 3:
                    return BoxesRunTime.boxToBoolean(rowAbsolute);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof NamedCell;
        }

        @Override
        public final int hashCode() {
            // Combines all four fields that equals compares, so equal cells always hash alike.
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714, Statics.anyHash(name)),
                    row), colAbsolute ? 1231 : 1237), rowAbsolute ? 1231 : 1237), 4);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof NamedCell) {
                NamedCell that = (NamedCell) other;
                // The closing canEqual call lets the other object refuse equality, which keeps the
                // relation symmetric.
                return Objects.equals(name, that.name) && row == that.row && colAbsolute == that.colAbsolute
                        && rowAbsolute == that.rowAbsolute && that.canEqual(this);
            }
            return false;
        }

        public NamedCell(String name, int row, boolean colAbsolute, boolean rowAbsolute) {
            this.name = name;
            this.row = row;
            this.colAbsolute = colAbsolute;
            this.rowAbsolute = rowAbsolute;
            Product$class.$init$(this);
        }
    }

    /**
     * Cell coordinates in the way Templater uses them internally.
     *
     * @param row    is a row number
     * @param column is column number (from 0)
     */
    public static class IndexedCell implements Product, Serializable {
        /**
         * Row is the number as in the reference and column is the index from 0;
         * CellInfoCache.headerFooter uses -1 for both.
         */
        final int row;
        final int column;

        public IndexedCell(int row, int column) {
            this.row = row;
            this.column = column;
            Product$class.$init$(this);
        }

        /**
         * An inclusive bounds check against the range's column indices and rows that, unlike
         * CellInfo.isWithin, ignores the sheet. Row 3, column 2 lies within B2:C4 (columns 1 to 2,
         * rows 2 to 4).
         */
        public final boolean isWithin(CellInfo range) {
            return column >= range.startColIndex && column <= range.endColIndex && row >= range.startRow && row <= range.endRow;
        }

        public String productPrefix() {
            return "IndexedCell";
        }

        public int productArity() {
            return 2;
        }

        public Object productElement(int index) {
            switch (index) {
                case 0:
                    return BoxesRunTime.boxToInteger(row);
                case 1:
                    return BoxesRunTime.boxToInteger(column);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
            }
        }

        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        /**
         * The class is not final, so a subclass may override this to refuse equality with plain
         * IndexedCell instances.
         */
        public boolean canEqual(Object other) {
            return other instanceof IndexedCell;
        }

        @Override
        public int hashCode() {
            // Mixes row and column, the same fields equals compares.
            return Statics.finalizeHash(Statics.mix(Statics.mix(-889275714, row), column), 2);
        }

        @Override
        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof IndexedCell) {
                IndexedCell that = (IndexedCell) other;
                return row == that.row && column == that.column && that.canEqual(this);
            }
            return false;
        }
    }

    /**
     * XOR of the four coordinates, consistent with sameAs, which compares them plus the sheet;
     * A1:A1 gives 0 ^ 0 ^ 1 ^ 1 = 0. Changing the range in place changes this value.
     */
    public final int hashCode() {
        return startColIndex ^ endColIndex ^ startRow ^ endRow;
    }

    /**
     * Delegates to sameAs, so the $ flags play no part: $A$1 equals A1 on the same sheet.
     */
    public final boolean equals(Object other) {
        if (other instanceof CellInfo) {
            CellInfo that = (CellInfo) other;
            return that.sameAs(this);
        } else {
            return false;
        }
    }


    /**
     * An inclusive count from the column indices: B:D gives 3 - 1 + 1 = 3.
     */
    public final int columnCount() {
        return endColIndex - startColIndex + 1;
    }

    /**
     * Number of rows in this range
     */
    public final int rowCount() {
        return endRow - startRow + 1;
    }

    /**
     * Creates a new cell range shifted down by a number of rows.
     *
     * @param skipRows amount of rows to shift down
     * @return a new cell range
     */
    public final CellInfo shiftRows(int skipRows) {
        // Returns a shifted copy and leaves this range unchanged; a negative skipRows moves the
        // copy up.
        return new CellInfo(sheet, firstColAbsolute, firstRowAbsolute, startColumn, startRow + skipRows, lastColAbsolute, lastRowAbsolute, endColumn, endRow + skipRows);
    }

    /**
     * Creates a new cell range shifted right by a number of columns.
     *
     * @param skipColumns amount of columns to shift right
     * @return a new cell range
     */
    public final CellInfo shiftColumns(int skipColumns) {
        // The labels are rebuilt from the shifted indices, so this throws once a column passes ZZ
        // (index 701).
        return new CellInfo(sheet, firstColAbsolute, firstRowAbsolute, CellInfoCache.instance.columnLabel(startColIndex + skipColumns), startRow, lastColAbsolute, lastRowAbsolute, CellInfoCache.instance.columnLabel(endColIndex + skipColumns), endRow);
    }

    /* Location as reference, for example: A11:C14 */
    public final String toReference() {
        // A single cell needs equal labels and rows and matching flags on both corners. B2 whose
        // last corner alone has an absolute column is still written as B2:$B2.
        if (Objects.equals(startColumn, endColumn) && startRow == endRow && firstColAbsolute == lastColAbsolute && firstRowAbsolute == lastRowAbsolute) {
            //single cell, no range
            return (firstColAbsolute ? "$" : "") + startColumn + (firstRowAbsolute ? "$" : "") + startRow;
        } else {
            return (firstColAbsolute ? "$" : "") + startColumn + (firstRowAbsolute ? "$" : "") + startRow + ":" + (lastColAbsolute ? "$" : "") + endColumn + (lastRowAbsolute ? "$" : "") + endRow;
        }
    }

    /* Location as sheet reference: !$A$1:$C$5 */
    public final String toSheetReference() {
        // Always writes $ markers, whatever the flags, and omits the end cell only when start and
        // end coincide. CellInfoCache.parseSheetRange reads this form back when it follows a sheet
        // name.
        return "!$" + startColumn + "$" + startRow +
            (Objects.equals(startColumn, endColumn) && startRow == endRow ? "" : (":$" + endColumn + "$" + endRow));
    }

    /**
     * Adds newCount - 1 to endRow without reading startRow: a one-row range at row 5 given
     * newCount 3 ends at row 7.
     */
    public final void setRowCount(int newCount) {
        endRow = endRow + newCount - 1;
    }

    /**
     * Extends the bottom and right edges in place; the end label is regenerated, so growth past
     * column ZZ throws from columnLabel.
     */
    public final void grow(int rows, int columns) {
        this.endRow += rows;
        this.endColIndex += columns;
        this.endColumn = CellInfoCache.instance.columnLabel(endColIndex);
    }

    /**
     * The in-place counterpart of shiftRows; both edges move by the same amount, so rowCount is
     * unchanged.
     */
    public final void moveRows(int shiftRows) {
        this.startRow += shiftRows;
        this.endRow += shiftRows;
    }

    /**
     * Both indices change before the labels are rebuilt from them, which keeps labels and indices
     * in step.
     */
    public final void moveColumns(int shiftColumns) {
        this.startColIndex += shiftColumns;
        this.endColIndex += shiftColumns;
        this.startColumn = CellInfoCache.instance.columnLabel(startColIndex);
        this.endColumn = CellInfoCache.instance.columnLabel(endColIndex);
    }

    /**
     * A ref that parseNamedCell cannot read gives false. Otherwise its row and the index of its
     * column label must both fall within the inclusive bounds, so $B$3 is inside A1:C5.
     */
    public final boolean containsCellRef(String ref) {
        Option<NamedCell> oref = CellInfoCache.instance.parseNamedCell(ref);
        return oref instanceof Some && ((NamedCell) ((Some) oref).x()).row >= startRow && ((NamedCell) ((Some) oref).x()).row <= endRow && CellInfoCache.columnLabelIndex(((NamedCell) ((Some) oref).x()).name) >= startColIndex && CellInfoCache.columnLabelIndex(((NamedCell) ((Some) oref).x()).name) <= endColIndex;
    }

    /**
     * Same inclusive test as IndexedCell.isWithin, without any sheet check.
     */
    public final boolean containsIndexed(IndexedCell ref) {
        return ref.row >= startRow && ref.row <= endRow && ref.column >= startColIndex && ref.column <= endColIndex;
    }

    /**
     * True when that range encloses this one on the same sheet, edges included: B2:C3 is within
     * A1:D4, and A1:D4 is within itself.
     */
    public final boolean isWithin(CellInfo that) {
        return Objects.equals(this.sheet, that.sheet) && this.endRow <= that.endRow && this.startRow >= that.startRow && this.startColIndex >= that.startColIndex && this.endColIndex <= that.endColIndex;
    }

    /**
     * An inclusive interval intersection on both axes: A1:B2 and B2:C3 overlap at B2, while A1:A2
     * and B1:B2 do not.
     */
    public final boolean overlaps(CellInfo that) {
        return Objects.equals(this.sheet, that.sheet) && this.endRow >= that.startRow && this.startRow <= that.endRow && this.startColIndex <= that.endColIndex && this.endColIndex >= that.startColIndex;
    }

    //starts below the other range and shares at least one column with it
    public final boolean isRightOf(CellInfo that) {
        // For example, A5:B6 against A1:C3 gives true, since row 5 > 3 and columns 0 to 1 meet
        // columns 0 to 2.
        return Objects.equals(this.sheet, that.sheet) && this.startRow > that.endRow && this.startColIndex <= that.endColIndex && this.endColIndex >= that.startColIndex;
    }

    //starts right of the other range and shares at least one row with it
    public final boolean isLeftOf(CellInfo that) {
        // For example, D1:E1 against A1:C3 gives true, since column 3 > 2 and row 1 lies within
        // rows 1 to 3.
        return Objects.equals(this.sheet, that.sheet) && this.startColIndex > that.endColIndex && this.startRow <= that.endRow && this.endRow >= that.startRow;
    }

    public final boolean sameAs(CellInfo that) {
        return Objects.equals(this.sheet, that.sheet) && this.startRow == that.startRow && this.endRow == that.endRow && this.startColIndex == that.startColIndex && this.endColIndex == that.endColIndex;
    }

    //returns expanded range; this range is added to otherRanges
    public final CellInfo expandToInclude(ArrayBuffer<CellInfo> otherRanges, CellRegistry linkedRanges0) {
        // With nothing to widen against, this same instance is returned and otherRanges is left
        // untouched.
        if (otherRanges.isEmpty() && !linkedRanges0.hasEntries()) {
            return this;
        } else {
            // Appending this range is visible to the caller and makes the span below cover its own
            // columns; the list is never empty from here, so the first next() always has an
            // element.
            otherRanges.$plus$eq(this);
            Iterator<CellInfo> iterator = otherRanges.iterator();
            //expand to widen all below cells
            CellInfo first = iterator.next();
            int existingColumnStart = first.startColIndex;
            int existingColumnEnd = first.endColIndex;
            while (iterator.hasNext()) {
                CellInfo next = iterator.next();
                existingColumnStart = Math.min(existingColumnStart, next.startColIndex);
                existingColumnEnd = Math.max(existingColumnEnd, next.endColIndex);
            }

            boolean updated;
            // Repeats until a full pass changes nothing, because widening can bring in a linked
            // range skipped earlier. With span B:D and entries E8:F9 then D7:E7 below it, pass one
            // skips E8:F9 and widens to B:E, pass two takes E8:F9 to reach B:F, and pass three
            // changes nothing.
            do {
                updated = false;
                for (int i = 0; i < linkedRanges0.entries.size(); i++) {
                    CellInfo linked = linkedRanges0.entries.get(i).ref;
                    // Only linked ranges on the identical sheet object that start below this
                    // range's last row and share a column with the current span are counted.
                    if (linked.sheet == sheet && linked.startRow > this.endRow && linked.startColIndex <= existingColumnEnd && linked.endColIndex >= existingColumnStart) {
                        int previousStart = existingColumnStart;
                        int previousEnd = existingColumnEnd;
                        existingColumnStart = Math.min(existingColumnStart, linked.startColIndex);
                        existingColumnEnd = Math.max(existingColumnEnd, linked.endColIndex);
                        updated = updated || previousStart != existingColumnStart || previousEnd != existingColumnEnd;
                    }
                }
            } while (updated);

            Tuple2<Object, Object> union = new Tuple2$mcII$sp(existingColumnStart, existingColumnEnd);
            Tuple2<Object, Object> cols0 = new Tuple2$mcII$sp(union._1$mcI$sp(), union._2$mcI$sp());
            int columnStart = cols0._1$mcI$sp();
            int columnEnd = cols0._2$mcI$sp();
            // The result keeps this range's rows, takes the widened columns and drops all absolute
            // flags.
            return new CellInfo(sheet, false, false, CellInfoCache.instance.columnLabel(columnStart), startRow, false, false, CellInfoCache.instance.columnLabel(columnEnd), endRow);
        }
    }

    /**
     * Returns the labels of every column in order; for example, Y1:AB1 gives Y, Z, AA, AB.
     */
    public final String[] columnNames() {
        String[] columns = new String[columnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = CellInfoCache.instance.columnLabel(startColIndex + i);
        }
        return columns;
    }

    /**
     * Same text as toReference, so printed ranges show their $ markers.
     */
    public final String toString() {
        return toReference();
    }
}
