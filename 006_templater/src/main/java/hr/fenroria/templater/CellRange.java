/*
 * Models a rectangular block of spreadsheet cells in A1 notation. It parses references such as A1,
 * $B$2:C10, whole columns (A:C), whole rows (3:5) and sheet-qualified forms, writes them back out,
 * and moves, grows and compares them. Parsing goes through CellPart, which reads one side of a
 * colon into a zero-based column, a row and dollar flags; the private constructor then turns two
 * parts into a range, treating a missing row as whole columns and a missing column as whole rows.
 * Columns are held both as indexes and as letter labels, and the mutating methods recompute the
 * labels so the two stay in step. The static state shared by all callers is the precomputed
 * column-name table and a concurrent cache of quoted sheet names.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

final class CellRange {

    // One, two and three letter column names: 26 + 26 * 26 + 26 * 26 * 26
    private static final String[] columnNames = new String[18278];
    static {
        // The table is filled in length order, so each position equals the column index: A..Z take
        // 0-25, AA..ZZ take 26-701 and AAA..ZZZ take 702-18277.
        int i = 0;
        for (char c1 = 'A'; c1 <= 'Z'; c1++) {
            columnNames[i++] = Character.toString(c1);
        }
        for (char c1 = 'A'; c1 <= 'Z'; c1++) {
            for (char c2 = 'A'; c2 <= 'Z'; c2++) {
                columnNames[i++] = new String(new char[] {c1, c2});
            }
        }
        for (char c1 = 'A'; c1 <= 'Z'; c1++) {
            for (char c2 = 'A'; c2 <= 'Z'; c2++) {
                for (char c3 = 'A'; c3 <= 'Z'; c3++) {
                    columnNames[i++] = new String(new char[] {c1, c2, c3});
                }
            }
        }
    }

    /**
     * Every overlap and equality test compares sheets by reference, so two ranges only relate when
     * they hold the same DocumentEntry instance.
     */
    public final DocumentEntry sheet;
    /**
     * Set when the reference has no row numbers, as in A:C; the rows then span 0 to maxRows.
     */
    public final boolean wholeColumns;
    /**
     * Set when the reference has no column letters, as in 3:5; the columns then span 0 to
     * maxColumns - 1.
     */
    public final boolean wholeRows;
    /**
     * The four absolute flags only affect output; the bounds checks and sameAs ignore them.
     */
    public final boolean absoluteStartColumn;
    public final boolean absoluteStartRow;
    public final boolean absoluteEndColumn;
    public final boolean absoluteEndRow;

    /**
     * Labels are the letters written on output and must match startColumn and endColumn. grow,
     * growBounded and shiftColumns recompute them, while expandRows and offsetRows leave them as
     * given. Parsed whole-row references leave them empty.
     */
    String startColumnLabel;
    /**
     * Rows hold the number as written in the reference, while columns are zero-based indexes.
     * hashCode and equals read these mutable fields, so a range should not be changed while it is
     * a key in a hash collection.
     */
    public int startRow;
    String endColumnLabel;
    public int endRow;
    public int startColumn;
    public int endColumn;
    /**
     * Both counts are inclusive: B2:D5 has 3 columns (indexes 1..3) and 4 rows (2..5).
     */
    public final int columnCount() {
        return endColumn - startColumn + 1;
    }
    public final int rowCount() {
        return endRow - startRow + 1;
    }

    /**
     * Builds a plain relative range from letter labels. The labels must be one to three upper-case
     * letters, because columnIndex reads them directly.
     */
    public CellRange(DocumentEntry sheet, String startColumn,
                     int startRow, String endColumn, int endRow) {
        this(sheet, false, false, false, false, startColumn, startRow, false, false, endColumn, endRow);
    }
    /**
     * Only the start part decides the shape: a start with no row makes whole columns, and a start
     * with no column makes whole rows. The end part contributes just its own row, label and dollar
     * flags.
     */
    private CellRange(DocumentEntry sheet, CellPart start, CellPart end) {
        this(sheet, start.row == -1, start.column == -1, start.absoluteColumn, start.absoluteRow,
                start.columnLabel(), start.row, end.absoluteColumn, end.absoluteRow, end.columnLabel(), end.row);
    }
    public CellRange(DocumentEntry sheet, boolean wholeColumns, boolean wholeRows,
                     boolean absoluteStartColumn, boolean absoluteStartRow, String startColumn,
                     int startRow, boolean absoluteEndColumn, boolean absoluteEndRow,
                     String endColumn, int endRow) {
        this.sheet = sheet;

        // Set columns and rows bounds
        this.wholeColumns = wholeColumns;
        this.wholeRows = wholeRows;
        this.absoluteStartColumn = absoluteStartColumn;
        this.absoluteStartRow = absoluteStartRow;
        startColumnLabel = startColumn;
        // Whole-column ranges ignore the given rows and cover 0 to maxRows, so offsetRows has no
        // effect on them.
        this.startRow = wholeColumns ? 0 : startRow;
        this.absoluteEndColumn = absoluteEndColumn;
        this.absoluteEndRow = absoluteEndRow;
        endColumnLabel = endColumn;
        this.endRow = wholeColumns ? maxRows : endRow;
        // The ternary also keeps columnIndex away from the empty label that a whole-row part
        // produces, where charAt(0) would throw.
        this.startColumn = wholeRows ? 0 : columnIndex(startColumn);
        this.endColumn = wholeRows ? maxColumns - 1 : columnIndex(endColumn);
    }

    @Override
    public final int hashCode() {
        // Combines only the four bounds, which sameAs also compares, so equal ranges always hash
        // alike.
        return startColumn ^ endColumn ^ startRow ^ endRow;
    }
    @Override
    public final boolean equals(Object obj) {
        // Equality goes through sameAs, so $A$1 and A1 on the same sheet are equal.
        if (obj instanceof CellRange) {
            return ((CellRange) obj).sameAs(this);
        }
        return false;
    }

    /**
     * Returns a new range with both rows moved by offset and the labels and flags kept; A1:B2 with
     * offset 3 becomes A4:B5.
     */
    public final CellRange offsetRows(int offset) {
        return new CellRange(sheet, wholeColumns, wholeRows,
                absoluteStartColumn, absoluteStartRow, startColumnLabel,
                startRow + offset, absoluteEndColumn, absoluteEndRow,
                endColumnLabel, endRow + offset);
    }
    /**
     * Column labels are rebuilt from the shifted indexes, so B3:C4 with offset 1 becomes C3:D4. An
     * index at or past maxColumns gets the label XFD, which clamps the new range to the last
     * column, and a negative index makes columnName throw.
     */
    public final CellRange offsetColumns(int offset) {
        return new CellRange(sheet, wholeColumns, wholeRows,
                absoluteStartColumn, absoluteStartRow, columnName(startColumn + offset),
                startRow, absoluteEndColumn, absoluteEndRow,
                columnName(endColumn + offset), endRow);
    }

    /**
     * A missing or empty reference means no range; anything else is parsed strictly and throws on
     * malformed input.
     */
    static CellRange parseOrNull(DocumentEntry sheet, String ref) {
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        return parseRange(sheet, ref);
    }

    /**
     * A reference with no colon becomes a one-cell range such as A1:A1. A second colon is
     * rejected, and CellPart throws for any invalid side.
     */
    static CellRange parseRange(DocumentEntry sheet, String refToken) {
        // Read range start/end information
        int sep = refToken.indexOf(':');
        if (sep == -1) {
            CellPart p = new CellPart(refToken, 0, refToken.length(), true);
            return new CellRange(sheet, p, p);
        } else if (refToken.lastIndexOf(':') != sep) {
            throw new IllegalArgumentException("Unknown cell range " + refToken);
        }
        CellPart s = new CellPart(refToken, 0, sep, true);
        CellPart e = new CellPart(refToken, sep + 1, refToken.length(), true);
        return new CellRange(sheet, s, e);
    }

    /**
     * Lenient parser for references that may carry a sheet prefix. A malformed part or an extra
     * colon yields null instead of an exception, and getSheet resolves any named sheet.
     */
    static CellRange parseQualified(Function<String, DocumentEntry> getSheet, DocumentEntry defaultSheet, String ref) {
        int s;
        // The colon is searched in the whole string, and s marks where the start part ends.
        int sep = ref.indexOf(':');
        if (sep == -1) {
            s = ref.length();
        } else if (sep != ref.lastIndexOf(':')) {
            // Unknown reference
            return null;
        } else {
            s = sep;
        }
        int first = 0;
        // Reference without sheet name, use current
        DocumentEntry sheet = defaultSheet;
        // The last '!' separates the sheet prefix, and the cell part begins right after it.
        int qualifier = ref.lastIndexOf('!');
        if (qualifier != -1) {
            first = qualifier + 1;
            // Get sheet prefix if present
            String sheetName;
            // A quoted prefix loses its outer quotes: for 'My Sheet'!A1 the '!' is at index 10,
            // and substring(1, 9) gives My Sheet.
            if (qualifier > 2 && ref.charAt(0) == '\'') {
                sheetName = ref.substring(1, qualifier - 1);
            } else {
                sheetName = ref.substring(0, qualifier);
            }
            // A bare !A1 gives an empty name and stays on the default sheet.
            if (sheetName.isEmpty()) {
                // No name specified, use default
                sheet = defaultSheet;
            } else {
                // Load foreign sheet for external reference
                sheet = getSheet.apply(sheetName);
            }
        }

        // Read range start/end information
        CellPart start = new CellPart(ref, first, s, false);
        // An invalid start gives null; with no colon, the start part is used for both corners.
        if (!start.valid) {
            return null;
        } else if (sep == -1) {
            return new CellRange(sheet, start, start);
        }
        CellPart end = new CellPart(ref, sep + 1, ref.length(), false);
        if (!end.valid) {
            return null;
        }
        return new CellRange(sheet, start, end);
    }

    /**
     * Strict parser for a reference on a known sheet. Any Name! prefix is skipped without being
     * read, and the colon is searched only after it. With no '!', lastIndexOf returns -1, so
     * reading starts at index 0.
     */
    public static CellRange parseSheetQualified(DocumentEntry sheet, String ref) {
        int sep;
        int s = ref.lastIndexOf('!');
        if ((sep = ref.indexOf(':', s + 1)) == -1) {
            CellPart p = new CellPart(ref, s + 1, ref.length(), true);
            return new CellRange(sheet, p, p);
        }
        CellPart start = new CellPart(ref, s + 1, sep, true);
        CellPart end = new CellPart(ref, sep + 1, ref.length(), true);
        return new CellRange(sheet, start, end);
    }

    /**
     * Returns the index of the comma that ends the item beginning at start in a comma-separated
     * reference list, or the string length for the last item. A quoted sheet name is first scanned
     * to its closing quote, so commas inside it are skipped.
     */
    public static int endOfItem(int start, String refLabel) {
        int e = refLabel.indexOf(',', start);
        if (e == -1) {
            return refLabel.length();
        } else if (e != refLabel.lastIndexOf(',', start)) {
            if (refLabel.charAt(start) == '\'') {
                // Quotes preceded by a backslash or another quote do not end the scan. For
                // 'a,b'!A1,C3 from 0, the comma at 2 lies inside the name, the scan stops at the
                // quote at 4, and the result is the comma at 8.
                int q = start + 1;
                while (q < refLabel.length()
                        && (refLabel.charAt(q) != '\'' || refLabel.charAt(q - 1) == '\\'
                        || refLabel.charAt(q - 1) == '\'')) {
                    q++;
                }
                if ((e = refLabel.indexOf(',', q)) == -1) {
                    return refLabel.length();
                }
            }
        }
        return e;
    }

    /**
     * Returns the bounding box of a non-empty group as a plain relative range on the first
     * member's sheet. A whole-column member always lowers the minimum row to 0, but its maxRows
     * end row counts only when wholeProjection is true.
     */
    public static CellRange union(List<CellRange> group, boolean wholeProjection) {
        int minColumn;
        // Both bounds start from the first member's start values, and the loop then widens them
        // with every member, including the first.
        int maxColumn = (minColumn = group.get(0).startColumn);
        int minRow;
        int maxRow = (minRow = group.get(0).startRow);
        for (int i = group.size() - 1; i >= 0; i--) {
            CellRange r = group.get(i);
            if (r.startColumn < minColumn) {
                minColumn = r.startColumn;
            }
            if (r.startRow < minRow) {
                minRow = r.startRow;
            }
            if (r.endColumn > maxColumn) {
                maxColumn = r.endColumn;
            }
            if (r.endRow > maxRow && (wholeProjection || !r.wholeColumns)) {
                maxRow = r.endRow;
            }
        }
        return new CellRange(group.get(0).sheet, false, false,
                false, false, columnName(minColumn), minRow, false,
                false, columnName(maxColumn), maxRow);
    }

    /**
     * Widens this range's columns to cover the ranges already in cacheA and every indexed cell
     * range below it that touches the growing column span; the rows stay as they are. This range
     * is appended to the caller's list, so repeated calls accumulate.
     */
    public final CellRange expandToMerged(ArrayList<CellRange> cacheA, CellRangeIndex index) {
        // With nothing collected and no indexed cells on this sheet, there is nothing to merge,
        // and the same instance is returned.
        if (cacheA.isEmpty() && !index.hasCells(sheet)) {
            return this;
        }
        cacheA.add(this);
        int minColumn = cacheA.get(0).startColumn;
        int maxColumn = cacheA.get(0).endColumn;
        for (int i = cacheA.size() - 1; i >= 0; i--) {
            CellRange r = cacheA.get(i);
            if (r.startColumn < minColumn) {
                minColumn = r.startColumn;
            }
            if (r.endColumn > maxColumn) {
                maxColumn = r.endColumn;
            }
        }
        CellRangeIndex.SheetIndex sh = index.sheetIndexes.get(sheet);
        boolean repeat = sh != null;
        int maxRow = endRow;
        int sMin = minColumn;
        int sMax = maxColumn;
        // Loops until a full pass changes nothing, because widening the span can bring more cells
        // into reach. For B2:C3 with cells B5:E5 and E7:F7, the first cell extends the span to E,
        // the second then touches E and extends it to F, and the result is B2:F3.
        while (repeat) {
            repeat = false;
            for (int i = 0; i < sh.cells.size(); i++) {
                CellRange r = sh.cells.get(i).range;
                // Only cells starting after this range's last row count; maxRow stays fixed
                // throughout the loop.
                if (r.startRow > maxRow && r.startColumn <= sMax && r.endColumn >= sMin) {
                    int oMn = sMin;
                    int oMx = sMax;
                    sMin = Math.min(sMin, r.startColumn);
                    sMax = Math.max(sMax, r.endColumn);
                    if (sMin != oMn || sMax != oMx) {
                        repeat = true;
                    }
                }
            }
        }
        // Packs the two non-negative indexes into one long and reads them back, with the minimum
        // in the high half and the maximum in the low half. The result uses the plain constructor,
        // so dollar flags are not kept.
        long span = (long) sMin << 32 | sMax;
        return new CellRange(sheet, columnName((int) (span >> 32)), startRow,
                columnName((int) span), endRow);
    }

    /**
     * Writes the reference with relative rows moved by offset; A1:B2 with offset 3 gives A4:B5.
     * Whole-column references have no rows and are written unchanged, and whole-row references
     * have empty labels, so they come out as rows only.
     */
    public final void appendRowOffset(int offset, StringBuilder b) {
        if (wholeColumns) {
            appendTo(b);
            return;
        }
        if (absoluteStartColumn) {
            b.append('$');
        }
        b.append(startColumnLabel);
        // The range form is used for multi-cell ranges, mismatched dollar flags or whole rows; in
        // this form an absolute row keeps its stored number.
        if (startColumn != endColumn || startRow != endRow
                || absoluteStartColumn != absoluteEndColumn
                || absoluteStartRow != absoluteEndRow || wholeRows) {
            if (absoluteStartRow) {
                b.append('$');
                b.append(startRow);
            } else {
                b.append(startRow + offset);
            }
            b.append(':');
            if (absoluteEndColumn) {
                b.append('$');
            }
            b.append(endColumnLabel);
            if (absoluteEndRow) {
                b.append('$');
                b.append(endRow);
            } else {
                b.append(endRow + offset);
            }
        } else {
            // A single cell is written as one reference; A1 with offset 2 gives A3.
            if (absoluteStartRow) {
                b.append('$');
                b.append(startRow);
            } else {
                b.append(startRow + offset);
            }
        }
    }
    /**
     * Writes the reference with relative column letters moved by offset, and absolute columns and
     * rows as stored. Whole-row references have no columns and go through appendTo unchanged.
     */
    public final void appendColumnOffset(int offset, StringBuilder b) {
        if (wholeRows) {
            appendTo(b);
            return;
        }
        if (absoluteStartColumn) {
            b.append('$');
        }
        b.append(columnName(absoluteStartColumn ? startColumn : startColumn + offset));
        // A whole-column range is written as letters only; B:C with offset 1 gives C:D.
        if (wholeColumns) {
            b.append(':');
            if (absoluteEndColumn) {
                b.append('$');
            }
            b.append(columnName(absoluteEndColumn ? endColumn : endColumn + offset));
            return;
        } else if (absoluteStartRow) {
            b.append('$');
        }
        b.append(startRow);
        // The second corner is written only for a multi-cell range or when the corners' dollar
        // flags differ.
        if (startColumn != endColumn || startRow != endRow
                || absoluteStartColumn != absoluteEndColumn
                || absoluteStartRow != absoluteEndRow) {
            b.append(':');
            if (absoluteEndColumn) {
                b.append('$');
            }
            b.append(columnName(absoluteEndColumn ? endColumn : endColumn + offset));
            if (absoluteEndRow) {
                b.append('$');
            }
            b.append(endRow);
        }
    }
    /**
     * Writes the canonical A1 form: A:C for whole columns, 3:5 for whole rows, and otherwise a
     * pair of corners or one cell. $A$1:A1 keeps both corners because the flags differ.
     */
    public final void appendTo(StringBuilder b) {
        if (wholeColumns) {
            if (absoluteStartColumn) {
                b.append('$');
            }
            b.append(startColumnLabel);
            b.append(':');
            if (absoluteEndColumn) {
                b.append('$');
            }
            b.append(endColumnLabel);
            return;
        } else if (wholeRows) {
            if (absoluteStartRow) {
                b.append('$');
            }
            b.append(startRow);
            b.append(':');
            if (absoluteEndRow) {
                b.append('$');
            }
            b.append(endRow);
            return;
        }
        if (absoluteStartColumn) {
            b.append('$');
        }
        b.append(startColumnLabel);
        if (absoluteStartRow) {
            b.append('$');
        }
        b.append(startRow);
        if (startColumn != endColumn || startRow != endRow
                || absoluteStartColumn != absoluteEndColumn
                || absoluteStartRow != absoluteEndRow) {
            b.append(':');
            if (absoluteEndColumn) {
                b.append('$');
            }
            b.append(endColumnLabel);
            if (absoluteEndRow) {
                b.append('$');
            }
            b.append(endRow);
        }
    }
    /**
     * Holds quoteSheetName results per name for all threads; entries are never removed.
     */
    private static final ConcurrentHashMap<String, String> quotedNames = new ConcurrentHashMap<>();
    public static String quoteSheetName(String sheetName) {
        String e;
        // Callers that miss at the same time each compute and store the same string, since the
        // result depends only on the name.
        if ((e = quotedNames.get(sheetName)) != null) {
            return e;
        }
        CellPart cp = new CellPart(sheetName, 0, sheetName.length(), false);
        // Quoting is needed when the name reads as a cell reference with a positive row, or when
        // it starts with something other than a letter or underscore.
        boolean needQuote = cp.valid && cp.row > 0
                || sheetName.length() > 0
                && !Character.isLetter(sheetName.charAt(0))
                && sheetName.charAt(0) != '_';
        if (!needQuote) {
            for (int i = 0; i < sheetName.length(); i++) {
                char c;
                String s = Character.toString(c = sheetName.charAt(i));
                // Each character is tested on its own. Spaces and other separators, control
                // characters, symbols, and punctuation other than '.' and '_' force quoting, so My
                // Sheet becomes 'My Sheet'.
                if (!separatorPattern.matcher(s).matches() && !Character.isISOControl(c)
                        && !symbolPattern.matcher(s).matches()
                        && (c == '.' || c == '_' || !punctuationPattern.matcher(s).matches())) {
                    continue;
                }
                needQuote = true;
                break;
            }
        }
        if (needQuote) {
            // Embedded quotes are doubled, so O'Neil becomes 'O''Neil'.
            e = "'" + sheetName.replace("'", "''") + '\'';
        } else {
            e = sheetName;
        }
        quotedNames.put(sheetName, e);
        return e;
    }

    /**
     * Punctuation covers both the ASCII POSIX class and the Unicode punctuation category.
     */
    private static final Pattern punctuationPattern = Pattern.compile("[\\p{Punct}\\p{IsPunctuation}]");
    private static final Pattern symbolPattern = Pattern.compile("[\\p{S}]");
    private static final Pattern separatorPattern = Pattern.compile("[\\p{Z}]");
    /**
     * Appends the part that follows a sheet name in fully absolute form, starting with the '!'
     * separator; the range's own dollar flags are ignored. A1:B2 gives !$A$1:$B$2, whole rows 3:5
     * give !$3:$5, and a single cell has no second corner.
     */
    public final void appendAbsolute(StringBuilder ref) {
        ref.append("!$");
        if (wholeColumns) {
            ref.append(startColumnLabel).append(":$").append(endColumnLabel);
        } else if (wholeRows) {
            ref.append(startRow).append(":$").append(endRow);
        } else {
            ref.append(startColumnLabel).append('$').append(startRow);
            if (startColumn != endColumn || startRow != endRow) {
                ref.append(":$").append(endColumnLabel).append('$').append(endRow);
            }
        }
    }
    @Override
    public final String toString() {
        return render(new StringBuilder());
    }
    /**
     * Clears the given builder before writing, so one builder can be reused across calls; any
     * earlier content is lost.
     */
    public final String render(StringBuilder appendTo) {
        appendTo.setLength(0);
        appendTo(appendTo);
        return appendTo.toString();
    }

    /**
     * Extends the end corner in place, clamped to the last row and column. A dimension with a zero
     * count is skipped entirely, and whole-column rows or whole-row columns never change.
     */
    public final void growBounded(int rows, int columns) {
        if (!wholeColumns && rows != 0) {
            endRow += rows;
            if (endRow > maxRows) {
                endRow = maxRows;
            }
        }
        if (!wholeRows && columns != 0) {
            endColumn += columns;
            if (endColumn >= maxColumns) {
                endColumn = maxColumns - 1;
            }
            endColumnLabel = columnName(endColumn);
        }
    }
    /**
     * Clamps the same way as growBounded, but the end column label is rebuilt even when columns is
     * zero.
     */
    public final void grow(int rows, int columns) {
        if (!wholeColumns) {
            endRow += rows;
            if (endRow > maxRows) {
                endRow = maxRows;
            }
        }
        if (!wholeRows) {
            endColumn += columns;
            if (endColumn >= maxColumns) {
                endColumn = maxColumns - 1;
            }
            endColumnLabel = columnName(endColumn);
        }
    }

    /**
     * Moves both rows down by count and clamps each to maxRows, leaving whole-column ranges alone;
     * labels and columns are unchanged.
     */
    public final void expandRows(int count) {
        if (wholeColumns) {
            return;
        }
        startRow += count;
        if (startRow > maxRows) {
            startRow = maxRows;
        }
        endRow += count;
        if (endRow > maxRows) {
            endRow = maxRows;
        }
    }

    /**
     * Moves both column indexes and rebuilds both labels; only the end index is clamped to the
     * last column.
     */
    public final void shiftColumns(int offset) {
        if (wholeRows) {
            return;
        }
        startColumn += offset;
        endColumn += offset;
        if (endColumn >= maxColumns) {
            endColumn = maxColumns - 1;
        }
        startColumnLabel = columnName(startColumn);
        endColumnLabel = columnName(endColumn);
    }

    /**
     * All bounds are inclusive on both axes.
     */
    public final boolean contains(CellPoint point) {
        return point.row >= startRow
                && point.row <= endRow
                && point.column >= startColumn
                && point.column <= endColumn;
    }

    /**
     * Uses the cell's row index and column with the same inclusive bounds.
     */
    public final boolean contains(SheetWriter.Cell cell) {
        return cell.row.index >= startRow
                && cell.row.index <= endRow
                && cell.column >= startColumn
                && cell.column <= endColumn;
    }

    // True when this range lies inside the other range on the same sheet
    public final boolean containsRange(CellRange other) {
        return sheet == other.sheet
                && endRow <= other.endRow
                && startRow >= other.startRow
                && startColumn >= other.startColumn
                && endColumn <= other.endColumn;
    }
    /**
     * Inclusive intersection on both axes, so ranges that share only a corner cell, such as A1:B2
     * and B2:C3, overlap.
     */
    public final boolean overlaps(CellRange other) {
        return sheet == other.sheet
                && (endRow >= other.startRow && startRow <= other.endRow)
                && startColumn <= other.endColumn && endColumn >= other.startColumn;
    }

    /**
     * Compares row intervals only; columns are ignored.
     */
    public final boolean overlapsRows(CellRange other) {
        return sheet == other.sheet
                && (endRow >= other.startRow && startRow <= other.endRow
                    || other.endRow >= startRow && other.startRow <= endRow);
    }
    /**
     * True when this range starts after the other's last row and shares at least one column with
     * it, as A5:B6 does against B1:C3.
     */
    public final boolean isBelow(CellRange other) {
        return sheet == other.sheet
                && startRow > other.endRow
                && startColumn <= other.endColumn && endColumn >= other.startColumn;
    }
    // True when this range starts after the other one's last column and shares rows with it
    public final boolean isAbove(CellRange other) {
        return sheet == other.sheet
                && startColumn > other.endColumn
                && startRow <= other.endRow && endRow >= other.startRow;
    }

    /**
     * Labels and dollar flags are not compared, so ranges that differ only in $ signs match.
     */
    public final boolean sameAs(CellRange other) {
        return sheet == other.sheet
                && wholeColumns == other.wholeColumns
                && wholeRows == other.wholeRows
                && startRow == other.startRow
                && endRow == other.endRow
                && startColumn == other.startColumn
                && endColumn == other.endColumn;
    }

    /**
     * A single cell position: the row as written in the reference and a zero-based column.
     */
    public static final class CellPoint {
        public final int row;
        public final int column;
        public CellPoint(int row, int column) {
            this.row = row;
            this.column = column;
        }
        /**
         * Inclusive on all four bounds, like contains.
         */
        public final boolean isWithin(CellRange range) {
            return column >= startColumnOf(range)
                    && column <= range.endColumn
                    && row >= range.startRow
                    && row <= range.endRow;
        }
    }
    /**
     * Shared marker with row and column -1, returned for the headerFooter reference.
     */
    private static CellPoint unboundPoint = new CellPoint(-1, -1);
    /**
     * Fast parser for plain references of one to three upper-case letters followed by digits, with
     * no dollar signs. It needs at least two characters and picks the letter count by checking
     * positions 1 and 2. AB12 gives column 1 * 26 + 1 = 27, with the digits read from index 2; C7
     * gives column 2.
     */
    public static CellPoint parseCellPoint(String reference) {
        if ("headerFooter".equals(reference)) {
            return unboundPoint;
        }
        char c1;
        if ((c1 = reference.charAt(1)) >= 'A' && c1 <= 'Z') {
            char c2;
            int r;
            if (reference.length() > 2
                    && (c2 = reference.charAt(2)) >= 'A' && c2 <= 'Z') {
                r = XmlUtils.parseDigits(3, reference);
                return new CellPoint(r, (reference.charAt(0) - 64) * 26 * 26
                        + (c1 - 64) * 26 + (c2 - 65));
            }
            r = XmlUtils.parseDigits(2, reference);
            return new CellPoint(r, (reference.charAt(0) - 64) * 26 + (c1 - 65));
        }
        int r = XmlUtils.parseDigits(1, reference);
        return new CellPoint(r, reference.charAt(0) - 65);
    }
    /**
     * General parser built on CellPart. It returns null when the reference is invalid, and a
     * row-only reference gives column -1.
     */
    public static CellPoint parsePoint(String cellRef) {
        CellPart cp = new CellPart(cellRef, 0, cellRef.length(), false);
        if (!cp.valid) {
            return null;
        }
        return new CellPoint(cp.row, cp.column);
    }

    /**
     * Parses one side of a range, the characters from s up to e, into a zero-based column, a row
     * and dollar flags. A side with no column leaves column at -1. valid is false on malformed
     * input, which throws when throwInvalid is set.
     */
    public static final class CellPart {
        public final int row;
        public final int column;
        public final boolean absoluteRow;
        public final boolean absoluteColumn;
        public final boolean valid;

        CellPart(String label, int s, int e, boolean throwInvalid) {
            boolean absoluteColumn = false;
            int column = -1;
            int row = -1;
            boolean absoluteRow = false;
            boolean valid;
            // A leading dollar marks an absolute column when letters follow and an absolute row
            // when digits follow.
            boolean leadingDollar = e > s && label.charAt(s) == '$';
            int p = leadingDollar ? s + 1 : s;
            if (valid = e > p) {
                if (Character.isLetter(label.charAt(p))) {
                    // Full column reference present
                    absoluteColumn = leadingDollar;
                    int d;
                    // Any later '$' inside the part marks an absolute row, and d = 1 skips one
                    // character before the digits are read.
                    if (absoluteRow = (d = label.indexOf('$', p + 1)) != -1 && d < e) {
                        d = 1;
                    } else {
                        d = 0;
                    }
                    int col1;
                    // The letter count comes from checking positions p + 2 and p + 1. AB$3 has '$'
                    // at p + 2, so it takes the two-letter path with column 27 and reads digits
                    // from index 3.
                    if (e > p + d + 2
                            && Character.isLetter(col1 = label.charAt(p + 2))) {
                        // 3-letter column reference
                        column = (label.charAt(p) - 64) * 26 * 26
                                + (label.charAt(p + 1) - 64) * 26
                                + (col1 - 65);
                        if ((row = XmlUtils.parseDigitsRange(p + d + 3, label, e)) < 0) {
                            valid = e == p + 3 && d == 0;
                        }
                    } else if (e > p + d + 1
                            && Character.isLetter(label.charAt(p + 1))) {
                        // 2-letter column reference
                        column = (label.charAt(p) - 64) * 26 + (label.charAt(p + 1) - 65);
                        // A negative result means there are no digits. Letters alone stay valid
                        // only when the part ends right after them and has no '$', which gives a
                        // column-only side such as AB.
                        if ((row = XmlUtils.parseDigitsRange(p + d + 2, label, e)) < 0) {
                            valid = e == p + 2 && d == 0;
                        }
                    } else {
                        // 1-letter column reference
                        column = label.charAt(p) - 65;
                        if ((row = XmlUtils.parseDigitsRange(p + d + 1, label, e)) < 0) {
                            valid = e == p + 1 && d == 0;
                        }
                    }
                } else {
                    // Full row reference
                    absoluteRow = leadingDollar;
                    // Without letters, the part must be digits only and becomes a row-only side.
                    valid = (row = XmlUtils.parseDigitsRange(p, label, e)) >= 0;
                }
            }
            this.row = row;
            this.column = column;
            this.absoluteRow = absoluteRow;
            this.absoluteColumn = absoluteColumn;
            this.valid = valid;
            if (throwInvalid && !valid) {
                throw new IllegalArgumentException("Invalid range part: " + label);
            }
        }

        /**
         * Empty for a side without a column, which is what makes whole-row ranges print as rows
         * only.
         */
        public final String columnLabel() {
            return column == -1 ? "" : columnName(column);
        }
    }

    private static int columnIndex(String label) {
        return lettersToIndex(label, label.length());
    }
    /**
     * Maps one to three upper-case letters to a zero-based index: AB is 1 * 26 + 1 = 27, and XFD
     * is 24 * 676 + 6 * 26 + 3 = 16383. Any length other than 2 or 3 reads only the first letter.
     */
    public static int lettersToIndex(String label, int length) {
        if (length == 2) {
            return (label.charAt(0) - 64) * 26 + (label.charAt(1) - 65);
        } else if (length == 3) {
            return (label.charAt(0) - 64) * 26 * 26
                    + (label.charAt(1) - 64) * 26
                    + (label.charAt(2) - 65);
        }
        return label.charAt(0) - 65;
    }
    /**
     * One past the last column index; XFD is 16383.
     */
    public static final int maxColumns = 16384;
    /**
     * The last row number, used as the end row of whole-column ranges and as the clamp for row
     * growth.
     */
    public static final int maxRows = 1048576;
    /**
     * Indexes at or past maxColumns are clamped to XFD; a negative index throws
     * ArrayIndexOutOfBoundsException from the table lookup.
     */
    public static String columnName(int index) {
        if (index >= maxColumns) {
            return "XFD";
        }
        return columnNames[index];
    }

    static int startColumnOf(CellRange r1) {
        return r1.startColumn;
    }
}
