/*
 * Models a rectangular spreadsheet range on a TemplateSource in A1 notation, with a `$` (absolute)
 * flag for each endpoint's column and row and flags for whole-column or whole-row ranges. Text is
 * parsed by RangeEndpoint, and columns are converted between letters and zero-based indexes
 * through a precomputed table of 18278 names. Ranges can be written back as text, unchanged or
 * with a row or column offset. The shift methods return new instances, while extendRows, growBy,
 * moveRows and moveColumns change the instance in place. A shared concurrent cache remembers how
 * each sheet name must be quoted.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import scala.Function1;
import scala.Option;

class CellRef {
    /**
     * Slot i holds the name of zero-based column i: A..Z, then AA..ZZ, then AAA..ZZZ, so the last
     * slot 18277 is ZZZ. The static block at the end fills it.
     */
    private static final String[] columnNameTable = new String[18278];
    public final TemplateSource sheet;
    public final boolean wholeColumn;
    public final boolean wholeRow;
    public final boolean absStartColumn;
    public final boolean absStartRow;
    public final boolean absEndColumn;
    public final boolean absEndRow;
    public String startColumn;
    public int startRow;
    public String endColumn;
    int endRow;
    /**
     * Column indexes are zero-based (A = 0, Z = 25, AA = 26), while startRow and endRow hold row
     * numbers as written in the text.
     */
    int startColIndex;
    int endColIndex;
    /**
     * Maps a raw sheet name to the form quoteSheetName returns. The map only grows.
     */
    private static final ConcurrentHashMap<String, String> quoteCache = new ConcurrentHashMap();

    private static final Pattern punctuationPattern = Pattern.compile("[\\p{Punct}\\p{IsPunctuation}]");
    private static final Pattern symbolPattern = Pattern.compile("[\\p{S}]");
    private static final Pattern spacePattern = Pattern.compile("[\\p{Z}]");

    /**
     * For a whole-row ref the constructor sets the column span to 0..18277, so the width is 18278.
     */
    public final int width() {
        return this.endColIndex - this.startColIndex + 1;
    }

    public final int height() {
        return this.endRow - this.startRow + 1;
    }

    /**
     * Builds a relative ref that is neither whole-column nor whole-row, from column letters and
     * row numbers.
     */
    public CellRef(TemplateSource sheet, String startColumn, int startRow, String endColumn, int endRow) {
        this(sheet, false, false, false, false, startColumn, startRow, false, false, endColumn, endRow);
    }

    /**
     * The start endpoint alone decides the shape. A missing row (rowIndex -1, as in "A:C") makes a
     * whole-column ref, and a missing column (as in "3:5") makes a whole-row ref.
     */
    private CellRef(TemplateSource sheet, RangeEndpoint start, RangeEndpoint end) {
        this(sheet, start.rowIndex == -1, start.columnIndex == -1, start.absoluteColumn, start.absoluteRow, start.columnLetters(), start.rowIndex, end.absoluteColumn, end.absoluteRow, end.columnLetters(), end.rowIndex);
    }

    public CellRef(TemplateSource sheet, boolean wholeColumn, boolean wholeRow, boolean absStartColumn, boolean absStartRow, String startColumn, int startRow, boolean absEndColumn, boolean absEndRow, String endColumn, int endRow) {
        this.sheet = sheet;
        this.wholeColumn = wholeColumn;
        this.wholeRow = wholeRow;
        this.absStartColumn = absStartColumn;
        this.absStartRow = absStartRow;
        this.startColumn = startColumn;
        // Whole-column refs always span rows 0..1048576, whatever row numbers are passed in.
        this.startRow = wholeColumn ? 0 : startRow;
        this.absEndColumn = absEndColumn;
        this.absEndRow = absEndRow;
        this.endColumn = endColumn;
        this.endRow = wholeColumn ? 1048576 : endRow;
        // Whole-row refs skip columnIndex, because their column letters are empty and columnIndex
        // reads charAt(0).
        this.startColIndex = wholeRow ? 0 : columnIndex(startColumn);
        this.endColIndex = wholeRow ? 18277 : columnIndex(endColumn);
    }

    @Override
    public int hashCode() {
        // Uses the same fields that sameRange compares, so refs that differ only in their `$`
        // flags are equal and hash alike.
        return this.startColIndex ^ this.endColIndex ^ this.startRow ^ this.endRow;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CellRef) {
            CellRef other = (CellRef) o;
            return other.sameRange(this);
        } else {
            return false;
        }
    }

    /**
     * The constructor resets the rows of whole-column refs, so shifting has no effect on them.
     */
    public final CellRef shiftRows(int amount) {
        return new CellRef(this.sheet, this.wholeColumn, this.wholeRow, this.absStartColumn, this.absStartRow, this.startColumn, this.startRow + amount, this.absEndColumn, this.absEndRow, this.endColumn, this.endRow + amount);
    }

    /**
     * Goes through columnName, so a result at or beyond index 18278 is clamped to ZZZ, and a
     * negative index throws ArrayIndexOutOfBoundsException.
     */
    public final CellRef shiftColumns(int amount) {
        return new CellRef(this.sheet, this.wholeColumn, this.wholeRow, this.absStartColumn, this.absStartRow, columnName(this.startColIndex + amount), this.startRow, this.absEndColumn, this.absEndRow, columnName(this.endColIndex + amount), this.endRow);
    }

    /**
     * Parses "B2" or "B2:D9" with no sheet prefix. Any invalid endpoint throws
     * IllegalArgumentException, because RangeEndpoint is called with required = true.
     */
    static CellRef parseRange(TemplateSource sheet, String rangeText) {
        // 58 is ':'. A single endpoint is used as both start and end, so "B2" becomes B2:B2.
        int sep = rangeText.indexOf(58);
        if (sep == -1) {
            RangeEndpoint ep = new RangeEndpoint(rangeText, 0, rangeText.length(), true);
            return new CellRef(sheet, ep, ep);
        }
        if (rangeText.lastIndexOf(58) != sep) {
            throw new IllegalArgumentException("Unknown cell range " + rangeText);
        }
        RangeEndpoint start = new RangeEndpoint(rangeText, 0, sep, true);
        RangeEndpoint end = new RangeEndpoint(rangeText, sep + 1, rangeText.length(), true);
        return new CellRef(sheet, start, end);
    }

    /**
     * Parses an optional sheet prefix followed by a cell or range, returning empty instead of
     * throwing. Text with more than one ':' or an invalid endpoint yields empty.
     */
    public static Option<CellRef> parseRef(Function1<String, TemplateSource> sheetResolver, TemplateSource defaultSheet, String defText) {
        String sheetPart;
        int sep = defText.indexOf(58);
        int end = sep;
        if (sep == -1) {
            end = defText.length();
        } else if (sep != defText.lastIndexOf(58)) {
            return Option.empty();
        }
        // 33 is '!'. The last '!' ends the sheet part, and the cell text starts right after it.
        int bangIdx = defText.lastIndexOf(33);
        int start = 0;
        TemplateSource resolvedSheet = defaultSheet;

        if (bangIdx != -1) {
            start = bangIdx + 1;
            // A quoted name strips its first character and the one just before '!'. For "'My
            // Sheet'!A1", bangIdx is 10 and the sheet part is substring(1, 9), which is "My
            // Sheet".
            if (bangIdx <= 2 || defText.charAt(0) != '\'') {
                sheetPart = defText.substring(0, bangIdx);
            } else {
                sheetPart = defText.substring(1, bangIdx - 1);
            }
            // An empty prefix, as in "!A1", falls back to the default sheet.
            resolvedSheet = sheetPart.isEmpty() ? defaultSheet : sheetResolver.apply(sheetPart);
        }
        RangeEndpoint start1 = new RangeEndpoint(defText, start, end, false);

        if (!start1.valid) {
            return Option.empty();
        } else if (sep == -1) {
            return Option.apply(new CellRef(resolvedSheet, start1, start1));
        } else {
            RangeEndpoint end1 = new RangeEndpoint(defText, sep + 1, defText.length(), false);
            return end1.valid ? Option.apply(new CellRef(resolvedSheet, start1, end1)) : Option.empty();
        }
    }

    /**
     * Parses the text after the last '!' and ignores whatever precedes it. With no '!' the index
     * is -1, so parsing starts at 0. Invalid endpoints throw.
     */
    public static CellRef parseAfterBang(TemplateSource sheet, String source) {
        int sep = source.lastIndexOf(33);
        int end = source.indexOf(58, sep + 1);
        if (end == -1) {
            RangeEndpoint ep = new RangeEndpoint(source, sep + 1, source.length(), true);
            return new CellRef(sheet, ep, ep);
        }
        RangeEndpoint start = new RangeEndpoint(source, sep + 1, end, true);
        RangeEndpoint end1 = new RangeEndpoint(source, end + 1, source.length(), true);
        return new CellRef(sheet, start, end1);
    }

    /**
     * Returns the smallest relative range that covers every part, on the first part's sheet. parts
     * must not be empty.
     */
    public static CellRef boundingBox(List<CellRef> parts, boolean allowWholeColumn) {
        int minCol = parts.get(0).startColIndex;
        int minRow = parts.get(0).startRow;
        int maxCol = minCol;
        int maxRow = minRow;
        for (int i = parts.size() - 1; i >= 0; i--) {
            CellRef ref = parts.get(i);

            int colStart = ref.startColIndex;
            if (colStart < minCol) {
                minCol = colStart;
            }

            int rowStart = ref.startRow;
            if (rowStart < minRow) {
                minRow = rowStart;
            }

            int colEnd = ref.endColIndex;
            if (colEnd > maxCol) {
                maxCol = colEnd;
            }

            int rowEnd = ref.endRow;
            // Unless allowWholeColumn is set, a whole-column part's end row of 1048576 does not
            // stretch the box. Its start row of 0 still lowers minRow.
            if (rowEnd > maxRow && (allowWholeColumn || !ref.wholeColumn)) {
                maxRow = rowEnd;
            }
        }
        return new CellRef(parts.get(0).sheet, false, false, false, false, columnName(minCol), minRow, false, false, columnName(maxCol), maxRow);
    }

    /**
     * Widens this ref's column span to cover every ref in other, and then every table on the same
     * sheet that starts below this ref's end row and shares columns with the span. The rows of
     * this ref are kept. other is modified, because this ref is appended to it.
     */
    public final CellRef expandToMerged(ArrayList<CellRef> other, RowRefManager rowRefManager) {
        if (other.isEmpty() && !rowRefManager.hasEntries(this.sheet)) {
            return this;
        }

        // Adding this ref lets the following loop include its own columns in the starting span.
        other.add(this);
        int minCol = other.get(0).startColIndex;
        int maxCol = other.get(0).endColIndex;
        for (int i = other.size() - 1; i >= 0; i--) {
            CellRef ref = other.get(i);
            minCol = Math.min(minCol, ref.startColIndex);
            maxCol = Math.max(maxCol, ref.endColIndex);
        }

        TemplateSource sheet1 = this.sheet;
        int row = this.endRow;
        int minCol1 = minCol;
        int maxCol1 = maxCol;

        RowRefManager.TableRefs refs;
        boolean required = (refs = rowRefManager.tablesByKey.get(sheet1)) != null;
        // The scan repeats until a full pass widens nothing. For example, starting from C..D
        // (2..3), a lower table at B..C widens the span to B..D. A table at A..B, which missed
        // C..D, now overlaps, so another pass widens the span to A..D.
        while (required) {
            required = false;
            for (int i = 0; i < refs.refs.size(); i++) {
                RowRefManager.TableInfo entry = refs.refs.get(i);
                CellRef ref = entry.ref;
                if (ref.startRow > row &&
                        ref.startColIndex <= maxCol1 &&
                        ref.endColIndex >= minCol1) {
                    int previousMinCol = minCol1;
                    int previousMaxCol = maxCol1;
                    minCol1 = Math.min(minCol1, ref.startColIndex);
                    maxCol1 = Math.max(maxCol1, ref.endColIndex);
                    // check if min/max col was updated
                    required = required || (previousMinCol != minCol1 || previousMaxCol != maxCol1);
                }
            }
        }
        // Packs both columns into one long and unpacks them again, which gives back minCol1 and
        // maxCol1 unchanged.
        long packed = (long) minCol1 << 32 | maxCol1;
        return new CellRef(this.sheet, columnName((int)(packed >> 32)), this.startRow, columnName((int) packed), this.endRow);
    }

    /**
     * Writes the ref with offset added to each relative row number, leaving absolute rows and all
     * columns as stored. For example, B3 with offset 2 gives "B5", $B$3 stays "$B$3", and A1:$C$4
     * with offset 1 gives "A2:$C$4". Whole-column refs are written unchanged.
     */
    public final void appendOffset(int offset, StringBuilder b) {
        if (this.wholeColumn) {
            this.appendTo(b);
        } else {
            if (this.absStartColumn) {
                b.append('$');
            }

            b.append(this.startColumn);
            // The single-cell form is used only when both endpoints match in position and in `$`
            // flags. Whole-row refs always take the "start:end" form.
            if (this.startColIndex == this.endColIndex &&
                    this.startRow == this.endRow &&
                    this.absStartColumn == this.absEndColumn &&
                    this.absStartRow == this.absEndRow &&
                    !this.wholeRow) {
                if (this.absStartRow) {
                    b.append('$');
                    b.append(this.startRow);
                } else {
                    b.append(this.startRow + offset);
                }
            } else {
                if (this.absStartRow) {
                    b.append('$');
                    b.append(this.startRow);
                } else {
                    b.append(this.startRow + offset);
                }

                b.append(':');
                if (this.absEndColumn) {
                    b.append('$');
                }

                b.append(this.endColumn);
                if (this.absEndRow) {
                    b.append('$');
                    b.append(this.endRow);
                } else {
                    b.append(this.endRow + offset);
                }
            }
        }
    }

    /**
     * Like appendOffset but moves columns instead of rows. Row numbers and absolute columns are
     * written as stored, with the offset applied to every relative column.
     */
    public final void appendShifted(int offset, StringBuilder b) {
        // Whole-row refs have no columns to move. Whole-column refs print only their letters, such
        // as "B:D" with offset 0.
        if (this.wholeRow) {
            this.appendTo(b);
        } else {
            if (this.absStartColumn) {
                b.append('$');
            }

            b.append(columnName(this.absStartColumn ? this.startColIndex : this.startColIndex + offset));
            if (this.wholeColumn) {
                b.append(':');
                if (this.absEndColumn) {
                    b.append('$');
                }

                b.append(columnName(this.absEndColumn ? this.endColIndex : this.endColIndex + offset));
            } else {
                if (this.absStartRow) {
                    b.append('$');
                }

                b.append(this.startRow);
                if (this.startColIndex != this.endColIndex ||
                        this.startRow != this.endRow ||
                        this.absStartColumn != this.absEndColumn ||
                        this.absStartRow != this.absEndRow) {
                    b.append(':');
                    if (this.absEndColumn) {
                        b.append('$');
                    }

                    b.append(columnName(this.absEndColumn ? this.endColIndex : this.endColIndex + offset));
                    if (this.absEndRow) {
                        b.append('$');
                    }

                    b.append(this.endRow);
                }
            }
        }
    }

    /**
     * Writes the canonical text, for example "$A:C" for whole columns, "3:$5" for whole rows, and
     * "B2" or "B2:D9" otherwise.
     */
    public final void appendTo(StringBuilder b) {
        if (this.wholeColumn) {
            if (this.absStartColumn) {
                b.append('$');
            }

            b.append(this.startColumn);
            b.append(':');
            if (this.absEndColumn) {
                b.append('$');
            }

            b.append(this.endColumn);
        } else if (this.wholeRow) {
            if (this.absStartRow) {
                b.append('$');
            }

            b.append(this.startRow);
            b.append(':');
            if (this.absEndRow) {
                b.append('$');
            }

            b.append(this.endRow);
        } else {
            if (this.absStartColumn) {
                b.append('$');
            }

            b.append(this.startColumn);
            if (this.absStartRow) {
                b.append('$');
            }

            b.append(this.startRow);
            // $A1 paired with A1 keeps both endpoints, because the flags differ even though the
            // cells are the same.
            if (this.startColIndex != this.endColIndex ||
                    this.startRow != this.endRow ||
                    this.absStartColumn != this.absEndColumn ||
                    this.absStartRow != this.absEndRow) {
                b.append(':');
                if (this.absEndColumn) {
                    b.append('$');
                }

                b.append(this.endColumn);
                if (this.absEndRow) {
                    b.append('$');
                }

                b.append(this.endRow);
            }
        }
    }

    /**
     * Decides whether a sheet name must be single-quoted in a reference, and caches the answer. An
     * empty name is returned unchanged.
     */
    public static String quoteSheetName(String sourceName) {
        String name = quoteCache.get(sourceName);
        if (name == null) {
            RangeEndpoint ep = new RangeEndpoint(sourceName, 0, sourceName.length(), false);
            // Quoting is needed if the name itself parses as an endpoint with a positive row, or
            // if it starts with a character that is neither a letter nor '_'. Since && binds
            // tighter than ||, the first test is "valid and row > 0".
            boolean shouldQuote = ep.valid && ep.rowIndex > 0 || (
                    sourceName.length() > 0 &&
                            !Character.isLetter(sourceName.charAt(0)) &&
                            sourceName.charAt(0) != '_');
            // Also quotes when any character is a space separator, an ISO control character, a
            // symbol, or punctuation other than '.' and '_'. An apostrophe counts as punctuation
            // here.
            for (int i = 0; !shouldQuote && i < sourceName.length(); i++) {
                char ch = sourceName.charAt(i);
                String str = Character.toString(ch);
                shouldQuote =
                        spacePattern.matcher(str).matches() ||
                                Character.isISOControl(ch) ||
                                symbolPattern.matcher(str).matches() ||
                                (ch != '.' && ch != '_' && punctuationPattern.matcher(str).matches());
            }
            if (shouldQuote) {
                // Embedded quotes are doubled, so "Bob's" becomes "'Bob''s'".
                name = '\'' + sourceName.replace("'", "''") + '\'';
            } else {
                name = sourceName;
            }
            // Two threads can compute the same entry at once. Both store the same string, because
            // the result depends only on the name.
            quoteCache.put(sourceName, name);
        }
        return name;
    }

    /**
     * Writes "!" and then a fully absolute form, ignoring the stored `$` flags. For example, B3:C4
     * gives "!$B$3:$C$4" and B3:B3 gives "!$B$3".
     */
    public final void appendAbsolute(StringBuilder b) {
        b.append("!$");
        if (this.wholeColumn) {
            b.append(this.startColumn).append(":$").append(this.endColumn);
        } else if (this.wholeRow) {
            b.append(this.startRow).append(":$").append(this.endRow);
        } else {
            b.append(this.startColumn).append('$').append(this.startRow);
            if (this.startColIndex != this.endColIndex || this.startRow != this.endRow) {
                b.append(":$").append(this.endColumn).append('$').append(this.endRow);
            }
        }
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        this.appendTo(b);
        return b.toString();
    }

    /**
     * Adds amount - 1 rows, so a one-row range at row 5 with amount 3 ends at row 7 and covers
     * three rows. The end is clamped at 1048576. Because hashCode and equals read these fields,
     * mutating an instance changes its hash.
     */
    public final void extendRows(int amount) {
        if (!this.wholeColumn) {
            this.endRow += amount - 1;
            if (this.endRow > 1048576) {
                this.endRow = 1048576;
            }

        }
    }

    /**
     * Only the end corner moves. Columns clamp at ZZZ (18277), and endColumn is regenerated so the
     * letters stay in step with the index.
     */
    public final void growBy(int rows, int cols) {
        if (!this.wholeColumn) {
            this.endRow += rows;
            if (this.endRow > 1048576) {
                this.endRow = 1048576;
            }

        }
        if (!this.wholeRow) {
            this.endColIndex += cols;
            if (this.endColIndex >= 18278) {
                this.endColIndex = 18277;
            }

            this.endColumn = columnName(this.endColIndex);
        }
    }

    /**
     * Both rows are capped at 1048576, with no lower bound for negative offsets. Whole-column refs
     * are left unchanged.
     */
    public final void moveRows(int offset) {
        if (!this.wholeColumn) {
            this.startRow += offset;
            if (this.startRow > 1048576) {
                this.startRow = 1048576;
            }

            this.endRow += offset;
            if (this.endRow > 1048576) {
                this.endRow = 1048576;
            }

        }
    }

    /**
     * Only the end index is clamped. A start index past 18277 keeps its raw value, while its
     * letters come out as ZZZ through columnName.
     */
    public final void moveColumns(int offset) {
        if (!this.wholeRow) {
            this.startColIndex += offset;
            this.endColIndex += offset;
            if (this.endColIndex >= 18278) {
                this.endColIndex = 18277;
            }

            this.startColumn = columnName(this.startColIndex);
            this.endColumn = columnName(this.endColIndex);
        }
    }

    /**
     * Compares the endpoint's row and zero-based column against this range and ignores the sheet.
     */
    public final boolean containsCell(RangeEndpoint ep) {
        return ep.rowIndex >= this.startRow && ep.rowIndex <= this.endRow && ep.columnIndex >= this.startColIndex && ep.columnIndex <= this.endColIndex;
    }

    public final boolean containsPosition(CellPosition pos) {
        return pos.row >= this.startRow && pos.row <= this.endRow && pos.column >= this.startColIndex && pos.column <= this.endColIndex;
    }

    /**
     * Returns true when this range lies inside other on the same sheet, not the reverse.
     */
    public final boolean containsRange(CellRef other) {
        return this.sheet == other.sheet && this.endRow <= other.endRow && this.startRow >= other.startRow && this.startColIndex >= other.startColIndex && this.endColIndex <= other.endColIndex;
    }

    public final boolean overlaps(CellRef other) {
        return this.sheet == other.sheet && this.endRow >= other.startRow && this.startRow <= other.endRow && this.startColIndex <= other.endColIndex && this.endColIndex >= other.startColIndex;
    }

    public final boolean overlapsRows(CellRef other) {
        // Checks only whether the row spans intersect on the same sheet. Columns are ignored.
        return this.sheet == other.sheet && (this.endRow >= other.startRow && this.startRow <= other.endRow || other.endRow >= this.startRow && other.startRow <= this.endRow);
    }

    /**
     * True when this range starts below other's last row and the column spans intersect.
     */
    public final boolean isBelow(CellRef other) {
        return this.sheet == other.sheet && this.startRow > other.endRow && this.startColIndex <= other.endColIndex && this.endColIndex >= other.startColIndex;
    }

    /**
     * Despite the name, this is true when this range starts to the right of other's last column
     * and the row spans intersect.
     */
    public final boolean isAbove(CellRef other) {
        return this.sheet == other.sheet && this.startColIndex > other.endColIndex && this.startRow <= other.endRow && this.endRow >= other.startRow;
    }

    /**
     * The `$` flags are ignored, so $A$1 and A1 are the same range.
     */
    public final boolean sameRange(CellRef other) {
        return this.sheet == other.sheet && this.wholeColumn == other.wholeColumn && this.wholeRow == other.wholeRow && this.startRow == other.startRow && this.endRow == other.endRow && this.startColIndex == other.startColIndex && this.endColIndex == other.endColIndex;
    }

    public final String[] columnNamesInRange() {
        if (this.wholeRow) {
            // Returns the shared static table itself, which callers must not modify. Other refs
            // get a fresh array of width() names.
            return columnNameTable;
        } else {
            String[] result = new String[this.width()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = columnName(this.startColIndex + i);
            }

            return result;
        }
    }

    static {
        // precompute column names to titles table
        int idx = 0;
        // Filling in A..Z, then AA..ZZ, then AAA..ZZZ order (26 + 676 + 17576 = 18278 entries)
        // makes each slot's index equal to what columnIndex computes for the name.
        for (char ch = 'A'; ch <= 'Z'; ++ch) {
            columnNameTable[idx++] = Character.toString(ch);
        }
        for (char first = 'A'; first <= 'Z'; ++first) {
            for (char second = 'A'; second <= 'Z'; ++second) {
                columnNameTable[idx++] = new String(new char[] { first, second });
            }
        }
        for (char first = 'A'; first <= 'Z'; ++first) {
            for (char second = 'A'; second <= 'Z'; ++second) {
                for (char third = 'A'; third <= 'Z'; ++third) {
                    columnNameTable[idx++] = new String(new char[] { first, second, third });
                }
            }
        }
    }

    /**
     * A row number as written plus a zero-based column index.
     */
    public static final class CellPosition {
        public final int row;
        public final int column;

        public CellPosition(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public final boolean containsIn(CellRef ref) {
            return this.column >= ref.startColIndex &&
                    this.column <= ref.endColIndex &&
                    this.row >= ref.startRow &&
                    this.row <= ref.endRow;
        }
    }

    /**
     * parseAddress returns this for the literal "headerFooter". With -1 coordinates, no range with
     * non-negative starts contains it.
     */
    public static final CellPosition headerFooterPosition = new CellPosition(-1, -1);

    /**
     * One side of a range, parsed from src[start, end). A missing part is stored as -1.
     */
    public static final class RangeEndpoint {
        public final boolean absoluteColumn;
        public final boolean absoluteRow;
        public final int columnIndex;
        public final int rowIndex;
        public final boolean valid;

        /**
         * With required set, invalid text throws IllegalArgumentException. Otherwise the result is
         * reported through valid.
         */
        RangeEndpoint(String src, int start, int end, boolean required) {
            int columnIdx = -1, rowIdx = -1;
            boolean absCol = false, absRow = false, valid_ = true;
            int i = start;
            // A leading '$' marks the column absolute. If no letter follows, it is reassigned to
            // the row.
            if (end > i && src.charAt(i) == '$') {
                absCol = true;
                i++;
            }
            if (end > i) {
                if (Character.isLetter(src.charAt(i))) {
                    // Any '$' after the first letter and before end marks the row absolute. skip
                    // then moves the digit parsing past it, as in "A$1" or "AB$12".
                    int dollar = src.indexOf('$', i + 1);
                    // the '$' before the row digits is skipped when parsing the row
                    int skip = 0;
                    if (dollar != -1 && dollar < end) {
                        absRow = true;
                        skip = 1;
                    }
                    // Counts up to three leading letters. The arithmetic assumes uppercase A–Z,
                    // with '@' being 'A' - 1 so that a leading letter counts from 1: "AB" gives 1
                    // * 26 + 1 = 27.
                    if (end <= i + skip + 2 || !Character.isLetter(src.charAt(i + 2))) {
                        if (end <= i + skip + 1 || !Character.isLetter(src.charAt(i + 1))) {
                            // single letter column
                            columnIdx = src.charAt(i) - 'A';
                            rowIdx = DocxUtils.parseDigitsInRange(i + skip + 1, src, end);
                            // Letters alone are valid only if they fill the whole span and carry
                            // no row '$'. "A" in "A:C" is then a whole-column endpoint with
                            // rowIndex -1.
                            if (rowIdx < 0 && (end != i + 1 || absRow)) {
                                valid_ = false;
                            }
                        } else {
                            // two letter column
                            columnIdx = (src.charAt(i) - '@') * 26 + (src.charAt(i + 1) - 'A');
                            rowIdx = DocxUtils.parseDigitsInRange(i + skip + 2, src, end);
                            if (rowIdx < 0) {
                                valid_ = end == i + 2 && !absRow;
                            }
                        }
                    } else {
                        // three letter column
                        columnIdx = (src.charAt(i) - '@') * 26 * 26 + (src.charAt(i + 1) - '@') * 26 + (src.charAt(i + 2) - 'A');
                        rowIdx = DocxUtils.parseDigitsInRange(i + skip + 3, src, end);
                        if (rowIdx < 0) {
                            valid_ = end == i + 3 && !absRow;
                        }
                    }
                } else {
                    // no column
                    absRow = absCol;
                    absCol = false;
                    rowIdx = DocxUtils.parseDigitsInRange(i, src, end);
                    if (rowIdx < 0) {
                        valid_ = false;
                    }
                }
            } else {
                absCol = false;
                valid_ = false;
            }
            this.rowIndex = rowIdx;
            this.columnIndex = columnIdx;
            this.absoluteRow = absRow;
            this.absoluteColumn = absCol;
            this.valid = valid_;
            if (required && !this.valid) {
                throw new IllegalArgumentException("Invalid range part: " + src);
            }
        }

        public static RangeEndpoint parseEndpoint(String source) {
            return new RangeEndpoint(source, 0, source.length(), false);
        }

        /**
         * Whole-row endpoints have no column and give "".
         */
        public final String columnLetters() {
            return columnIndex == -1 ? "" : CellRef.columnName(columnIndex);
        }
    }

    /**
     * Parses a plain address such as "AB12" without '$' handling. It reads charAt(1), so the
     * address needs at least two characters. "AB12" gives column 1 * 26 + 1 = 27 and the row
     * parsed from index 2.
     */
    public static CellPosition parseAddress(String address) {
        if ("headerFooter".equals(address)) {
            return headerFooterPosition;
        }
        int row;
        int column;
        int letter = address.charAt(1);
        if (letter < 'A' || letter > 'Z') {
            row = DocxUtils.parseIntFrom(1, address);
            column = address.charAt(0) - 'A';
        } else if (address.length() > 2 && (letter = address.charAt(2)) >= 'A' && letter <= 'Z') {
            row = DocxUtils.parseIntFrom(3, address);
            column = (address.charAt(0) - 'A' + 1) * 26 * 26 + (address.charAt(1) - 'A' + 1) * 26 + (letter - 'A');
        } else {
            row = DocxUtils.parseIntFrom(2, address);
            column = (address.charAt(0) - 'A' + 1) * 26 + (address.charAt(1) - 'A');
        }
        return new CellPosition(row, column);
    }

    /**
     * Uses the same letter counting as parseAddress. The second character must be a non-letter for
     * a one-letter column, so "C5" gives 2.
     */
    public static int parseColumn(String name) {
        int letter = name.charAt(1);
        if (letter < 'A' || letter > 'Z') {
            return name.charAt(0) - 'A';
        }
        if (name.length() > 2 && (letter = name.charAt(2)) >= 'A' && letter <= 'Z') {
            return (name.charAt(0) - 'A' + 1) * 26 * 26 + (name.charAt(1) - 'A' + 1) * 26 + (letter - 'A');
        } else {
            return (name.charAt(0) - 'A' + 1) * 26 + (name.charAt(1) - 'A');
        }
    }

    // A1 format
    public static Option<CellPosition> parseCell(String format) {
        // Letters alone are accepted as well, so "A" yields row -1 and column 0.
        RangeEndpoint ep;
        if ((ep = new RangeEndpoint(format, 0, format.length(), false)).valid) {
            return Option.apply(new CellPosition(ep.rowIndex, ep.columnIndex));
        }
        return Option.empty();
    }

    /**
     * The length picks the formula, and any length other than 2 or 3 uses only the first
     * character. "AA" gives 26 and "AAA" gives 702.
     */
    public static int columnIndex(String title) {
        if (title.length() == 2) {
            return (title.charAt(0) - 'A' + 1) * 26 + (title.charAt(1) - 'A');
        } else if (title.length() == 3) {
            return (title.charAt(0) - 'A' + 1) * 26 * 26 + (title.charAt(1) - 'A' + 1) * 26 + (title.charAt(2) - 'A');
        }
        return title.charAt(0) - 'A';
    }

    /**
     * Indexes past the table are clamped to ZZZ. Negative indexes throw.
     */
    public static String columnName(int column) {
        if (column >= 18278) {
            return columnNameTable[18277];
        }
        return columnNameTable[column];
    }
}
