package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Parsed A1-style cell range on a sheet. Ranges without row bounds ({@code wholeColumns}) span
 * rows 0 to 1048576; ranges without column bounds ({@code wholeRows}) span columns 0 to 16383.
 */
final class CellRange {
    private static final String[] columnLabels;

    private static final ConcurrentHashMap<String, String> cache;
    private static final Pattern nameCharPattern;
    private static final Pattern specialCharPattern;
    private static final Pattern needsQuotePattern;
    private static CellPosition INVALID_POSITION;

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        // Unpack the string table used by decodeString.
        String[] encoded = new String[10];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0002';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0: key = 118; break;
                    case 1: key = 9; break;
                    case 2: key = 84; break;
                    case 3: key = 115; break;
                    case 4: key = 119; break;
                    case 5: key = 55; break;
                    default: key = 7; break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            encoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0002';
            position = -1;
        }
        encodedStrings = encoded;
        decodedStrings = new String[10];

        // Column labels A to ZZZ (18278 labels).
        int labelsPosition = 0;
        columnLabels = new String[18278];

        for (char a = 'A'; a <= 'Z'; a++) {
            columnLabels[labelsPosition++] = Character.toString(a);
        }

        for (char a = 'A'; a <= 'Z'; a++) {
            for (char b = 'A'; b <= 'Z'; b++) {
                columnLabels[labelsPosition++] = new String(new char[]{a, b});
            }
        }

        for (char a = 'A'; a <= 'Z'; a++) {
            for (char b = 'A'; b <= 'Z'; b++) {
                for (char c = 'A'; c <= 'Z'; c++) {
                    columnLabels[labelsPosition++] = new String(new char[]{a, b, c});
                }
            }
        }

        cache = new ConcurrentHashMap<String, String>();
        nameCharPattern = Pattern.compile(decodeString(8332, -11930));
        specialCharPattern = Pattern.compile(decodeString(8328, 5285));
        needsQuotePattern = Pattern.compile(decodeString(8331, -9298));
        INVALID_POSITION = new CellPosition(-1, -1);
    }

    public final Sheet sheet;

    /** True when the range has no row bounds (whole columns). */
    public final boolean wholeColumns;

    /** True when the range has no column bounds (whole rows). */
    public final boolean wholeRows;

    public final boolean startAbsolute;
    public final boolean startRowAbsolute;
    public final boolean endAbsolute;
    public final boolean endRowAbsolute;

    String startLabel;

    /** 0 for whole-column ranges. */
    public int startRow;

    String endLabel;
    /** 1048576 for whole-column ranges. */
    public int endRow;

    public int startColumn, endColumn;

    /** @return span in columns, inclusive of endpoints. */
    public final int columnCount() {
        return endColumn - startColumn + 1;
    }

    /** @return span in rows, inclusive of endpoints. */
    public final int rowCount() {
        return endRow - startRow + 1;
    }

    public CellRange(Sheet sheet, String startColumn, int startRow, String endColumn, int endRow) {
        this(sheet, false, false, false, false, startColumn, startRow, false, false, endColumn, endRow);
    }

    private CellRange(Sheet sheet, CellReference start, CellReference end) {
        this(sheet, start.row == -1, start.column == -1,
             start.columnAbsolute, start.rowAbsolute, start.columnLabel(), start.row,
             end.columnAbsolute, end.rowAbsolute, end.columnLabel(), end.row);
    }

    public CellRange(Sheet sheet, boolean wholeColumns, boolean wholeRows, boolean startAbsolute, boolean startRowAbsolute,
                     String startLabel, int startRow, boolean endAbsolute, boolean endRowAbsolute, String endLabel, int endRow) {
        this.sheet = sheet;
        this.wholeColumns = wholeColumns;
        this.wholeRows = wholeRows;
        this.startAbsolute = startAbsolute;
        this.startRowAbsolute = startRowAbsolute;
        this.startLabel = startLabel;
        this.startRow = wholeColumns ? 0 : startRow;
        this.endAbsolute = endAbsolute;
        this.endRowAbsolute = endRowAbsolute;
        this.endLabel = endLabel;
        this.endRow = wholeColumns ? 1048576 : endRow;
        this.startColumn = wholeRows ? 0 : columnIndexOf(startLabel);
        this.endColumn = wholeRows ? 16383 : columnIndexOf(endLabel);
    }

    @Override
    public final int hashCode() {
        return startColumn ^ endColumn ^ startRow ^ endRow;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof CellRange)
            return ((CellRange) obj).sameAs(this);
        else
            return false;
    }

    public final CellRange offsetRows(int dr) {
        return new CellRange(sheet, wholeColumns, wholeRows, startAbsolute, startRowAbsolute, startLabel, startRow + dr, endAbsolute, endRowAbsolute, endLabel, endRow + dr);
    }

    public final CellRange offsetColumns(int dc) {
        return new CellRange(sheet, wholeColumns, wholeRows, startAbsolute, startRowAbsolute, columnLabel(startColumn + dc), startRow, endAbsolute, endRowAbsolute, columnLabel(endColumn + dc), endRow);
    }

    static CellRange parse(Sheet sheet, String rangeString) {
        if (rangeString == null || rangeString.isEmpty())
            return null;
        else
            return parseRange(sheet, rangeString);
    }

    static CellRange parseRange(Sheet sheet, String s) {
        int separatorIndex = s.indexOf(':');
        if (separatorIndex == -1) {
            CellReference bound = new CellReference(s, 0, s.length(), true);
            return new CellRange(sheet, bound, bound);
        }
        if (s.lastIndexOf(':') != separatorIndex)
            throw new IllegalArgumentException(decodeString(8333, 3848).concat(String.valueOf(s)));
        CellReference start = new CellReference(s, 0, separatorIndex, true);
        CellReference end = new CellReference(s, separatorIndex + 1, s.length(), true);
        return new CellRange(sheet, start, end);
    }

    // Parses a range that may be prefixed with a sheet name; returns null for invalid references.
    static CellRange parseQualified(Function<String, Sheet> getSheetByName, Sheet sheet, String qualifiedRange) {
        int separatorIndex = qualifiedRange.indexOf(':');
        int to;
        if (separatorIndex == -1) {
            to = qualifiedRange.length();
        } else {
            if (separatorIndex != qualifiedRange.lastIndexOf(':'))
                return null;
            to = separatorIndex;
        }
        int ofs;
        String sheetName;
        int sheetIdx = qualifiedRange.lastIndexOf('!');
        if (sheetIdx != -1) {
            ofs = sheetIdx + 1;
            if (sheetIdx > 2 && qualifiedRange.charAt(0) == '\'')
                sheetName = qualifiedRange.substring(1, sheetIdx - 1);
            else
                sheetName = qualifiedRange.substring(0, sheetIdx);
            if (!sheetName.isEmpty())
                sheet = getSheetByName.apply(sheetName);
        } else {
            ofs = 0;
        }

        CellReference start = new CellReference(qualifiedRange, ofs, to, false);
        if (!start.valid)
            return null;

        if (separatorIndex == -1)
            return new CellRange(sheet, start, start);

        CellReference end = new CellReference(qualifiedRange, separatorIndex + 1, qualifiedRange.length(), false);
        if (!end.valid)
            return null;

        return new CellRange(sheet, start, end);
    }

    /** Parses the range part after the last '!'. */
    public static CellRange parseAfterSheet(Sheet sheet, String numStr) {
        int startPos = numStr.lastIndexOf('!');
        int endPos = numStr.indexOf(':', startPos + 1);
        if (endPos == -1) {
            CellReference bound = new CellReference(numStr, startPos + 1, numStr.length(), true);
            return new CellRange(sheet, bound, bound);
        }
        CellReference start = new CellReference(numStr, startPos + 1, endPos, true);
        CellReference end = new CellReference(numStr, endPos + 1, numStr.length(), true);
        return new CellRange(sheet, start, end);
    }

    // Index of the comma ending the list item that starts at startPosition, skipping a quoted
    // sheet name; the text length when there is no such comma.
    public static int indexOfSeparator(int startPosition, String rangeText) {
        int commaPos = rangeText.indexOf(',', startPosition);
        if (commaPos == -1)
            return rangeText.length();

        int lastCommaPos = rangeText.lastIndexOf(',', startPosition);
        if (commaPos == lastCommaPos || rangeText.charAt(startPosition) != '\'')
            return commaPos;

        int idx = startPosition + 1;
        while (idx < rangeText.length()) {
            // Closing quote: not escaped and not part of a doubled apostrophe.
            if (rangeText.charAt(idx) == '\'' && rangeText.charAt(idx - 1) != '\\' && rangeText.charAt(idx - 1) != '\'')
                break;
            idx++;
        }
        commaPos = rangeText.indexOf(',', idx);
        if (commaPos == -1)
            return rangeText.length();
        return commaPos;
    }

    /**
     * Smallest range covering every range in the list; end rows of whole-column ranges count
     * only when {@code includeWholeColumns} is set.
     */
    public static CellRange boundingRange(List<CellRange> lst, boolean includeWholeColumns) {
        CellRange f = lst.get(0);
        int startColumn = f.startColumn, startRow = f.startRow,
            endColumn = startColumn, endRow = startRow;
        for (int i = lst.size() - 1; i >= 0; i--) {
            CellRange r = lst.get(i);

            if (r.startColumn < startColumn) startColumn = r.startColumn;
            if (r.startRow < startRow) startRow = r.startRow;

            if (r.endColumn > endColumn) endColumn = r.endColumn;
            if (r.endRow > endRow && (includeWholeColumns || !r.wholeColumns))
                endRow = r.endRow;
        }
        return new CellRange(f.sheet, false, false, false, false, columnLabel(startColumn), startRow,
                           false, false, columnLabel(endColumn), endRow);
    }

    public final CellRange mergeWith(ArrayList<CellRange> others, EntryIndex entries) {
        if (others.isEmpty() && !entries.containsSheet(sheet))
            return this;
        others.add(this);
        int startColumn = others.get(0).startColumn, endColumn = others.get(0).endColumn;
        for (int i = others.size() - 1; i >= 0; i--) {
            CellRange f = others.get(i);
            startColumn = Math.min(startColumn, f.startColumn);
            endColumn = Math.max(endColumn, f.endColumn);
        }

        // Widen the columns by entries of this sheet that start below this range and overlap
        // its columns, until nothing changes.
        EntryGroup entNode = entries.groups.get(sheet);
        if (entNode != null) {
            boolean mergeAgain;
            do {
                mergeAgain = false;
                for (int entryIndex = 0; entryIndex < entNode.items.size(); entryIndex++) {
                    CellRange curRange = entNode.items.get(entryIndex).range;
                    if (curRange.startRow <= endRow) {
                        continue;
                    }
                    if (curRange.startColumn > endColumn) {
                        continue;
                    }
                    if (curRange.endColumn < startColumn) {
                        continue;
                    }
                    int origStartColumn = startColumn;
                    int origEndColumn = endColumn;
                    startColumn = Math.min(startColumn, curRange.startColumn);
                    endColumn = Math.max(endColumn, curRange.endColumn);
                    mergeAgain = mergeAgain || startColumn != origStartColumn || endColumn != origEndColumn;
                }
            } while (mergeAgain);
        }
        return new CellRange(sheet, columnLabel(startColumn), startRow, columnLabel(endColumn), endRow);
    }

    public final void appendOffset(int offset, StringBuilder sb) {
        if (this.wholeColumns) {
            this.appendTo(sb);
            return;
        }
        if (this.startAbsolute) sb.append('$');
        sb.append(this.startLabel);
        if (this.startColumn == this.endColumn && this.startRow == this.endRow &&
            this.startAbsolute == this.endAbsolute && this.startRowAbsolute == this.endRowAbsolute &&
            !this.wholeRows) {
            // Single cell: written without the end part.
            if (this.startRowAbsolute) sb.append('$').append(this.startRow);
            else sb.append(this.startRow + offset);
            return;
        }
        if (this.startRowAbsolute) {
            sb.append('$');
            sb.append(this.startRow);
        } else {
            sb.append(this.startRow + offset);
        }
        sb.append(':');
        if (this.endAbsolute) sb.append('$');
        sb.append(this.endLabel);
        if (this.endRowAbsolute) {
            sb.append('$');
            sb.append(this.endRow);
            return;
        }
        sb.append(this.endRow + offset);
    }

    public final void appendShifted(int dc, StringBuilder sb) {
        if (this.wholeRows) {
            appendTo(sb);
            return;
        }
        if (startAbsolute) sb.append('$');
        sb.append(columnLabel(startAbsolute ? startColumn : startColumn + dc));
        if (wholeColumns) {
            sb.append(':');
            if (endAbsolute) sb.append('$');
            sb.append(columnLabel(endAbsolute ? endColumn : endColumn + dc));
            return;
        }
        if (startRowAbsolute) sb.append('$');
        sb.append(startRow);
        if (startColumn != endColumn || startRow != endRow || startAbsolute != endAbsolute || startRowAbsolute != endRowAbsolute) {
            sb.append(':');
            if (endAbsolute) sb.append('$');
            sb.append(columnLabel(endAbsolute ? endColumn : endColumn + dc));
            if (endRowAbsolute) sb.append('$');
            sb.append(endRow);
        }
    }

    public final void appendTo(StringBuilder sb) {
        if (wholeColumns) {
            // Whole columns are always written as a column span; a single column yields "B:B".
            if (startAbsolute) sb.append('$');
            sb.append(startLabel);
            sb.append(':');
            if (endAbsolute) sb.append('$');
            sb.append(endLabel);
        } else if (wholeRows) {
            if (startRowAbsolute) sb.append('$');
            sb.append(startRow);
            sb.append(':');
            if (endRowAbsolute) sb.append('$');
            sb.append(endRow);
        } else {
            if(startAbsolute) sb.append('$');
            sb.append(startLabel);
            if(startRowAbsolute) sb.append('$');
            sb.append(startRow);
            if (startColumn != endColumn || startRow != endRow || startAbsolute != endAbsolute || startRowAbsolute != endRowAbsolute) {
                sb.append(':');
                if (endAbsolute) sb.append('$');
                sb.append(endLabel);
                if (endRowAbsolute) sb.append('$');
                sb.append(endRow);
            }
        }
    }

    // Sheet name as written in a reference, quoted when needed; results are cached.
    public static String quoteSheetName(String sheet) {
        String ret = cache.get(sheet);
        if (ret == null) {
            CellReference reference = new CellReference(sheet, 0, sheet.length(), false);
            boolean existsQuotableChar = reference.valid && reference.row > 0
                                           || sheet.length() > 0 && !Character.isLetter(sheet.charAt(0)) && sheet.charAt(0) != '_';
            int k = 0;
            while (!existsQuotableChar && k < sheet.length()) {
                char current = sheet.charAt(k);
                String charToCheck = Character.toString(current);
                existsQuotableChar = needsQuotePattern.matcher(charToCheck).matches() || Character.isISOControl(current) || specialCharPattern.matcher(charToCheck).matches() || (current != '.' && current != '_' && nameCharPattern.matcher(charToCheck).matches());
                k++;
            }

            ret = existsQuotableChar ? "" + sheet.replace("", decodeString(8334, 30371)) + '\'' : sheet;
            cache.put(sheet, ret);
        }
        return ret;
    }

    public final void appendFullName(StringBuilder sb) {
        sb.append(decodeString(8330, -16634));
        if (wholeColumns) {
            sb.append(startLabel).append(decodeString(8322, 3028)).append(endLabel);
            return;
        }
        if (wholeRows) {
            sb.append(startRow).append(decodeString(8335, -4484)).append(endRow);
            return;
        }
        sb.append(startLabel).append('$').append(startRow);
        if (startColumn != endColumn || startRow != endRow)
            sb.append(decodeString(8335, -4484)).append(endLabel).append('$').append(endRow);
    }

    @Override
    public final String toString() {
        return render(new StringBuilder());
    }

    public final String render(StringBuilder sb) {
        sb.setLength(0);
        appendTo(sb);
        return sb.toString();
    }

    public final void expand(int rows, int cols) {
        if (!wholeColumns && rows != 0) {
            endRow += rows;
            if (endRow > 1048576) endRow = 1048576;
        }
        if (!wholeRows && cols != 0) {
            endColumn += cols;
            if (endColumn >= 16384) endColumn = 16383;
            endLabel = columnLabel(endColumn);
        }
    }

    /** Like {@link #expand} without the zero-delta checks. */
    public final void expandClamped(int rows, int cols) {
        if (!wholeColumns) {
            endRow += rows;
            if (endRow > 1048576) endRow = 1048576;
        }
        if (!wholeRows) {
            endColumn += cols;
            if (endColumn >= 16384) endColumn = 16383;
            endLabel = columnLabel(endColumn);
        }
    }

    public final void shiftRows(int dr) {
        if (this.wholeColumns) return;
        this.startRow += dr;
        if (startRow > 1048576) startRow = 1048576;
        this.endRow += dr;
        if (endRow > 1048576) endRow = 1048576;
    }

    public final void shiftColumns(int dc) {
        if (this.wholeRows) return;
        this.startColumn += dc;
        this.endColumn += dc;
        if (this.endColumn >= 16384) this.endColumn = 16384 - 1;
        this.startLabel = columnLabel(startColumn);
        this.endLabel = columnLabel(endColumn);
    }

    public final boolean containsPosition(CellPosition cp) {
        if (cp.row < startRow || cp.row > endRow) return false;
        if (cp.column < startColumn) return false;
        return cp.column <= endColumn;
    }

    /** Whether the cell lies within this range. */
    public final boolean containsCell(CellRef cell) {
        if (cell.row.index < startRow || cell.row.index > endRow) return false;
        if (cell.column < startColumn) return false;
        return cell.column <= endColumn;
    }

    public final boolean contains(CellRange other) {
        if (sheet != other.sheet) return false;
        if (startRow < other.startRow || endRow > other.endRow) return false;
        return startColumn >= other.startColumn && endColumn <= other.endColumn;
    }

    public final boolean overlaps(CellRange other) {
        if (sheet != other.sheet) return false;
        if (endRow < other.startRow || startRow > other.endRow) return false;
        if (startColumn > other.endColumn) return false;
        return endColumn >= other.startColumn;
    }

    /** Row-only overlap test. */
    public final boolean overlapsRows(CellRange other) {
        if (sheet != other.sheet) return false;
        if (endRow < other.startRow || startRow > other.endRow) return false;
        if (other.endRow < startRow || other.startRow > endRow) return false;
        return true;
    }

    public final boolean isBelow(CellRange other) {
        if (sheet != other.sheet) return false;
        if (startRow <= other.endRow) return false;
        if (startColumn > other.endColumn) return false;
        return endColumn >= other.startColumn;
    }

    public final boolean isRightOf(CellRange other) {
        if (sheet != other.sheet) return false;
        if (startColumn <= other.endColumn) return false;
        if (startRow > other.endRow) return false;
        return endRow >= other.startRow;
    }

    public final boolean sameAs(CellRange other) {
        if (sheet != other.sheet) return false;
        if (wholeColumns != other.wholeColumns) return false;
        if (wholeRows != other.wholeRows) return false;
        if (startRow != other.startRow) return false;
        if (endRow != other.endRow) return false;
        if (startColumn != other.startColumn) return false;
        return endColumn == other.endColumn;
    }

    public static CellPosition parseCellPosition(String arg) {
        if (decodeString(8323, 11531).equals(arg)) return INVALID_POSITION;
        char secondChar = arg.charAt(1);
        if (secondChar >= 'A' && secondChar <= 'Z') {
            if (arg.length() > 2) {
                char thirdChar = arg.charAt(2);
                if (thirdChar >= 'A' && thirdChar <= 'Z') {
                    return new CellPosition(CollectionUtil.parseRow(3, arg), ((arg.charAt(0) - '@') * 26 * 26) + ((secondChar - '@') * 26) + (thirdChar - 'A'));
                }
            }
            return new CellPosition(CollectionUtil.parseRow(2, arg), ((arg.charAt(0) - '@') * 26) + (secondChar - 'A'));
        }
        return new CellPosition(CollectionUtil.parseRow(1, arg), arg.charAt(0) - 'A');
    }

    public static CellPosition parseAddress(String address) {
        CellReference end = new CellReference(address, 0, address.length(), false);

        if (!end.valid)
            return null;

        return new CellPosition(end.row, end.column);
    }

    private static int columnIndexOf(String arg) {
        int expectedLength = arg.length();
        return decodeColumn(arg, expectedLength);
    }

    public static int decodeColumn(String arg, int expectedLength) {
        if (expectedLength == 2)
            return ((arg.charAt(0) - '@') * 26) + (arg.charAt(1) - 'A');
        if (expectedLength == 3)
            return ((arg.charAt(0) - '@') * 26 * 26) + (arg.charAt(1) - '@') * 26 + (arg.charAt(2) - 'A');
        return arg.charAt(0) - 'A';
    }

    public static String columnLabel(int column) {
        if (column >= 16384) return decodeString(8329, 10937);
        return columnLabels[column];
    }

    static int startColumnOf(CellRange range) {
        return range.startColumn;
    }

    // Decodes an entry of the packed string table; results are cached.
    private static String decodeString(int id, int seed) {
        int slot = (id ^ 0x208a) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int base;
            switch (chars[0] & 0xff) {
                case 0: base = 197; break;
                case 1: base = 105; break;
                case 2: base = 81; break;
                case 3: base = 3; break;
                case 4: base = 205; break;
                case 5: base = 69; break;
                case 6: base = 168; break;
                case 7: base = 82; break;
                case 8: base = 160; break;
                case 9: base = 11; break;
                case 10: base = 43; break;
                case 11: base = 106; break;
                case 12: base = 62; break;
                case 13: base = 149; break;
                case 14: base = 215; break;
                case 15: base = 233; break;
                case 16: base = 113; break;
                case 17: base = 52; break;
                case 18: base = 235; break;
                case 19: base = 152; break;
                case 20: base = 7; break;
                case 21: base = 224; break;
                case 22: base = 182; break;
                case 23: base = 120; break;
                case 24: base = 236; break;
                case 25: base = 145; break;
                case 26: base = 154; break;
                case 27: base = 252; break;
                case 28: base = 148; break;
                case 29: base = 110; break;
                case 30: base = 240; break;
                case 31: base = 35; break;
                case 32: base = 133; break;
                case 33: base = 139; break;
                case 34: base = 42; break;
                case 35: base = 156; break;
                case 36: base = 48; break;
                case 37: base = 79; break;
                case 38: base = 135; break;
                case 39: base = 28; break;
                case 40: base = 100; break;
                case 41: base = 59; break;
                case 42: base = 213; break;
                case 43: base = 84; break;
                case 44: base = 109; break;
                case 45: base = 51; break;
                case 46: base = 151; break;
                case 47: base = 92; break;
                case 48: base = 245; break;
                case 49: base = 161; break;
                case 50: base = 223; break;
                case 51: base = 65; break;
                case 52: base = 232; break;
                case 53: base = 249; break;
                case 54: base = 19; break;
                case 55: base = 63; break;
                case 56: base = 94; break;
                case 57: base = 24; break;
                case 58: base = 68; break;
                case 59: base = 173; break;
                case 60: base = 238; break;
                case 61: base = 190; break;
                case 62: base = 72; break;
                case 63: base = 12; break;
                case 64: base = 121; break;
                case 65: base = 198; break;
                case 66: base = 227; break;
                case 67: base = 153; break;
                case 68: base = 97; break;
                case 69: base = 176; break;
                case 70: base = 108; break;
                case 71: base = 104; break;
                case 72: base = 46; break;
                case 73: base = 248; break;
                case 74: base = 33; break;
                case 75: base = 183; break;
                case 76: base = 53; break;
                case 77: base = 132; break;
                case 78: base = 179; break;
                case 79: base = 155; break;
                case 80: base = 40; break;
                case 81: base = 14; break;
                case 82: base = 146; break;
                case 83: base = 167; break;
                case 84: base = 247; break;
                case 85: base = 217; break;
                case 86: base = 186; break;
                case 87: base = 6; break;
                case 88: base = 226; break;
                case 89: base = 89; break;
                case 90: base = 210; break;
                case 91: base = 201; break;
                case 92: base = 99; break;
                case 93: base = 191; break;
                case 94: base = 21; break;
                case 95: base = 111; break;
                case 96: base = 221; break;
                case 97: base = 228; break;
                case 98: base = 80; break;
                case 99: base = 50; break;
                case 100: base = 196; break;
                case 101: base = 76; break;
                case 102: base = 136; break;
                case 103: base = 119; break;
                case 104: base = 194; break;
                case 105: base = 229; break;
                case 106: base = 26; break;
                case 107: base = 193; break;
                case 108: base = 127; break;
                case 109: base = 10; break;
                case 110: base = 218; break;
                case 111: base = 231; break;
                case 112: base = 25; break;
                case 113: base = 143; break;
                case 114: base = 38; break;
                case 115: base = 1; break;
                case 116: base = 55; break;
                case 117: base = 95; break;
                case 118: base = 192; break;
                case 119: base = 66; break;
                case 120: base = 178; break;
                case 121: base = 49; break;
                case 122: base = 114; break;
                case 123: base = 36; break;
                case 124: base = 9; break;
                case 125: base = 88; break;
                case 126: base = 86; break;
                case 127: base = 147; break;
                case 128: base = 174; break;
                case 129: base = 253; break;
                case 130: base = 185; break;
                case 131: base = 157; break;
                case 132: base = 212; break;
                case 133: base = 57; break;
                case 134: base = 123; break;
                case 135: base = 116; break;
                case 136: base = 241; break;
                case 137: base = 175; break;
                case 138: base = 112; break;
                case 139: base = 230; break;
                case 140: base = 237; break;
                case 141: base = 15; break;
                case 142: base = 208; break;
                case 143: base = 13; break;
                case 144: base = 56; break;
                case 145: base = 87; break;
                case 146: base = 129; break;
                case 147: base = 206; break;
                case 148: base = 211; break;
                case 149: base = 207; break;
                case 150: base = 85; break;
                case 151: base = 166; break;
                case 152: base = 234; break;
                case 153: base = 128; break;
                case 154: base = 180; break;
                case 155: base = 44; break;
                case 156: base = 115; break;
                case 157: base = 17; break;
                case 158: base = 90; break;
                case 159: base = 243; break;
                case 160: base = 47; break;
                case 161: base = 159; break;
                case 162: base = 172; break;
                case 163: base = 164; break;
                case 164: base = 32; break;
                case 165: base = 16; break;
                case 166: base = 163; break;
                case 167: base = 188; break;
                case 168: base = 20; break;
                case 169: base = 107; break;
                case 170: base = 102; break;
                case 171: base = 117; break;
                case 172: base = 204; break;
                case 173: base = 184; break;
                case 174: base = 103; break;
                case 175: base = 170; break;
                case 176: base = 78; break;
                case 177: base = 177; break;
                case 178: base = 4; break;
                case 179: base = 140; break;
                case 180: base = 93; break;
                case 181: base = 27; break;
                case 182: base = 141; break;
                case 183: base = 239; break;
                case 184: base = 45; break;
                case 185: base = 162; break;
                case 186: base = 124; break;
                case 187: base = 150; break;
                case 188: base = 255; break;
                case 189: base = 144; break;
                case 190: base = 74; break;
                case 191: base = 39; break;
                case 192: base = 203; break;
                case 193: base = 118; break;
                case 194: base = 0; break;
                case 195: base = 77; break;
                case 196: base = 165; break;
                case 197: base = 29; break;
                case 198: base = 195; break;
                case 199: base = 70; break;
                case 200: base = 216; break;
                case 201: base = 171; break;
                case 202: base = 60; break;
                case 203: base = 244; break;
                case 204: base = 214; break;
                case 205: base = 73; break;
                case 206: base = 122; break;
                case 207: base = 158; break;
                case 208: base = 58; break;
                case 209: base = 41; break;
                case 210: base = 64; break;
                case 211: base = 189; break;
                case 212: base = 126; break;
                case 213: base = 101; break;
                case 214: base = 138; break;
                case 215: base = 200; break;
                case 216: base = 34; break;
                case 217: base = 54; break;
                case 218: base = 31; break;
                case 219: base = 61; break;
                case 220: base = 242; break;
                case 221: base = 187; break;
                case 222: base = 169; break;
                case 223: base = 98; break;
                case 224: base = 181; break;
                case 225: base = 130; break;
                case 226: base = 37; break;
                case 227: base = 5; break;
                case 228: base = 225; break;
                case 229: base = 220; break;
                case 230: base = 209; break;
                case 231: base = 75; break;
                case 232: base = 91; break;
                case 233: base = 18; break;
                case 234: base = 219; break;
                case 235: base = 23; break;
                case 236: base = 254; break;
                case 237: base = 246; break;
                case 238: base = 131; break;
                case 239: base = 83; break;
                case 240: base = 137; break;
                case 241: base = 202; break;
                case 242: base = 134; break;
                case 243: base = 30; break;
                case 244: base = 142; break;
                case 245: base = 96; break;
                case 246: base = 8; break;
                case 247: base = 250; break;
                case 248: base = 199; break;
                case 249: base = 125; break;
                case 250: base = 22; break;
                case 251: base = 67; break;
                case 252: base = 251; break;
                case 253: base = 222; break;
                case 254: base = 2; break;
                default: base = 71; break;
            }
            int evenKey = (seed & 0xff) - base;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - base;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }
}
