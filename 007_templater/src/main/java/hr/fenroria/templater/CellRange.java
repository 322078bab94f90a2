/*
 * Represents a rectangular block of spreadsheet cells on one sheet: a single cell, a cell-to-cell
 * block, a range of whole columns or a range of whole rows. The static parsers turn A1-style text
 * into instances, some of them with an optional sheet prefix before '!'. Both the column labels
 * and the zero-based column indexes are kept, along with the flags for '$' markers. The shift and
 * expand methods change the bounds in place and recompute the labels, so labels and indexes stay
 * in step. The geometric tests compare sheets by identity and bounds inclusively, and the
 * formatters write the range back out, optionally moved by a row or column offset.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

final class CellRange {
    /**
     * Upper bound for row numbers, inclusive. Whole-column ranges and the row clamps in expand and
     * shiftRows use this value itself, not one less.
     */
    private static final int MAX_ROWS = 1048576;
    /**
     * Number of column indexes. Columns are zero-based, so the largest valid index is MAX_COLS - 1
     * = 16383, which is also where the column clamps stop.
     */
    private static final int MAX_COLS = 16384;

    /**
     * Source table for decodeString, indexed by the slot computed from its first argument. It must
     * be declared above every static field that calls decodeString, because static initializers
     * run in textual order.
     */
    private static final String[] encodedStrings = {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
    };
    /**
     * Lazily filled cache with one decoded value per slot of encodedStrings; it has the same
     * length, so a slot index is valid in both arrays.
     */
    private static final String[] decodedStrings = new String[encodedStrings.length];

    /**
     * Sheet this range belongs to. It is compared by reference (==) in every geometric test and in
     * sameAs.
     */
    public final ArchiveEntry sheet;
    /**
     * True when the range covers whole columns; the constructor then forces the rows to
     * 0..MAX_ROWS and the row-related methods skip such ranges.
     */
    public final boolean columnRange;
    /**
     * True when the range covers whole rows; the constructor then forces the columns to
     * 0..MAX_COLS - 1 and the column-related methods skip such ranges.
     */
    public final boolean rowRange;

    public final boolean absoluteStartColumn;
    public final boolean absoluteStartRow;
    /**
     * Not final, because shiftColumns, expand and expandBounds rewrite it from the column index so
     * that printing matches the new bounds.
     */
    String startLabel;
    public int startRow;
    public final boolean absoluteEndColumn;
    public final boolean absoluteEndRow;
    String endLabel;
    public int endRow;

    public int startColumn;
    public int endColumn;

    /**
     * Inclusive count: columns 0..2 (A:C) give 3, and a whole-row range gives MAX_COLS.
     */
    public final int columnCount() {
        return endColumn - startColumn + 1;
    }

    /**
     * Inclusive count: rows 3..7 give 5. A whole-column range gives MAX_ROWS + 1, because its rows
     * run from 0.
     */
    public final int rowCount() {
        return endRow - startRow + 1;
    }

    /**
     * Builds a plain cell-to-cell range with no '$' flags. Both labels go through toColumnIndex,
     * so each must be one to three uppercase letters.
     */
    public CellRange(ArchiveEntry sheet, String startLabel, int startRow, String endLabel, int endRow) {
        this(sheet, false, false, false, false, startLabel, startRow, false, false, endLabel, endRow);
    }

    /**
     * Derives the range kind from the start reference: a missing row (-1) makes a column range and
     * a missing column (-1) makes a row range. The flags of the end reference are taken as given.
     */
    private CellRange(ArchiveEntry sheet, CellRefParser start, CellRefParser end) {
        this(sheet, start.row == -1, start.column == -1, start.absoluteColumn, start.absoluteRow, start.columnLabel(), start.row,
                end.absoluteColumn, end.absoluteRow, end.columnLabel(), end.row);
    }

    public CellRange(ArchiveEntry sheet, boolean columnRange, boolean rowRange,
                     boolean absoluteStartColumn, boolean absoluteStartRow, String startLabel, int startRow,
                     boolean absoluteEndColumn, boolean absoluteEndRow, String endLabel, int endRow) {
        this.sheet = sheet;
        this.columnRange = columnRange;
        this.rowRange = rowRange;

        this.absoluteStartColumn = absoluteStartColumn;
        this.absoluteStartRow = absoluteStartRow;
        this.startLabel = startLabel;
        // For column ranges the passed row is ignored and the span becomes 0..MAX_ROWS, so any row
        // offsets applied before construction have no effect.
        this.startRow = columnRange ? 0 : startRow;
        this.absoluteEndColumn = absoluteEndColumn;
        this.absoluteEndRow = absoluteEndRow;
        this.endLabel = endLabel;
        this.endRow = columnRange ? MAX_ROWS : endRow;

        // For row ranges the labels are never converted, so they need not name a column; the
        // column span is fixed at 0..MAX_COLS - 1.
        this.startColumn = rowRange ? 0 : toColumnIndex(startLabel);
        this.endColumn = rowRange ? MAX_COLS - 1 : toColumnIndex(endLabel);
    }

    /**
     * XOR of the four bounds, which equals() also compares, so equal ranges hash alike. The value
     * changes when shift or expand mutate the bounds, so a range should not be mutated while it is
     * a key in a hash structure.
     */
    public final int hashCode() {
        return startColumn ^ endColumn ^ startRow ^ endRow;
    }

    /**
     * Delegates to sameAs, so '$' flags and labels do not take part in equality.
     */
    public final boolean equals(Object obj) {
        return obj instanceof CellRange && ((CellRange) obj).sameAs(this);
    }

    /**
     * Returns a new range moved by ofs rows and leaves this one untouched. Labels are reused as
     * is, and for a column range the constructor puts the rows back to 0..MAX_ROWS.
     */
    public final CellRange offsetRows(int ofs) {
        return new CellRange(
                sheet,
                columnRange, rowRange,
                absoluteStartColumn, absoluteStartRow, startLabel, startRow + ofs,
                absoluteEndColumn, absoluteEndRow, endLabel, endRow + ofs
        );
    }

    /**
     * Returns a new range moved by ofs columns by rebuilding both labels from the shifted indexes,
     * e.g. B2:C3 with ofs 2 becomes D2:E3.
     */
    public final CellRange offsetColumns(int ofs) {
        return new CellRange(
                sheet,
                columnRange, rowRange,
                absoluteStartColumn, absoluteStartRow, indexToLabel(startColumn + ofs), startRow,
                absoluteEndColumn, absoluteEndRow, indexToLabel(endColumn + ofs), endRow
        );
    }

    /**
     * Treats null or empty input as "no range" and returns null instead of throwing; any other
     * text goes to parseStrict.
     */
    static CellRange parse(ArchiveEntry sheet, String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        return parseStrict(sheet, str);
    }

    static CellRange parseStrict(ArchiveEntry sheet, String str) {
        int separator = str.indexOf(':');
        // Without a colon the text is one cell, so the same parsed reference serves as both start
        // and end.
        if (separator == -1) {
            CellRefParser cell = new CellRefParser(str, 0, str.length(), true);
            return new CellRange(sheet, cell, cell);
        } else {
            // A second colon is rejected with an IllegalArgumentException whose message ends with
            // the input text.
            if (str.lastIndexOf(':') != separator) {
                throw new IllegalArgumentException(decodeString(12343, 6669) + str);
            }
            CellRefParser start = new CellRefParser(str, 0, separator, true);
            CellRefParser end = new CellRefParser(str, separator + 1, str.length(), true);
            return new CellRange(sheet, start, end);
        }
    }

    /**
     * Lenient parser for references with an optional sheet prefix, e.g. 'My Sheet'!A1:B2. It
     * returns null rather than throwing when the text has more than one colon or when either cell
     * reference is invalid.
     */
    static CellRange parseQualified(Function<String, ArchiveEntry> sheetLookup, ArchiveEntry defaultSheet, String str) {
        CellRange range;
        int colon = str.indexOf(':');
        // end marks where the start reference stops: the whole string when there is no colon, the
        // colon when it is the only one, and -1 (leading to null) when there are several colons.
        int end = colon == -1 ? str.length() : colon == str.lastIndexOf(':') ? colon : -1;
        if (end != -1) {
            ArchiveEntry rangeSheet;
            int cellStart = 0;
            // Uses the last '!' so that a '!' inside a quoted sheet name does not split the name.
            int separator = str.lastIndexOf('!');
            if (separator != -1) {
                cellStart = separator + 1;
                // For a quoted name the first character and the character just before '!' (the
                // closing quote) are dropped: in 'My Sheet'!A1 the separator is at 10 and
                // substring(1, 9) gives My Sheet.
                String sheetName = separator > 2 && str.charAt(0) == '\'' ? str.substring(1, separator - 1) : str.substring(0, separator);
                // An empty prefix, as in !A1, falls back to the default sheet; otherwise the
                // lookup function decides which sheet the name maps to.
                rangeSheet = sheetName.isEmpty() ? defaultSheet : sheetLookup.apply(sheetName);
            } else {
                rangeSheet = defaultSheet;
            }
            CellRefParser start = new CellRefParser(str, cellStart, end, false);
            // The end reference is parsed only when the start one is valid, and a bad end also
            // yields null.
            if (!start.valid) {
                range = null;
            } else if (colon == -1) {
                range = new CellRange(rangeSheet, start, start);
            } else {
                CellRefParser endRef = new CellRefParser(str, colon + 1, str.length(), false);
                range = !endRef.valid ? null : new CellRange(rangeSheet, start, endRef);
            }
        } else {
            range = null;
        }
        return range;
    }

    /**
     * Strict parser that skips any sheet prefix without looking it up; the range always gets the
     * passed sheet. With no '!' lastIndexOf returns -1, so parsing starts at 0.
     */
    public static CellRange parseSheetQualified(ArchiveEntry sheet, String str) {
        CellRange range;
        int separatorIndex = str.lastIndexOf('!');
        // Searching for the colon only after the '!' keeps a colon inside the sheet name from
        // being taken as the range separator.
        int colon = str.indexOf(':', separatorIndex + 1);
        if (colon == -1) {
            CellRefParser cell = new CellRefParser(str, separatorIndex + 1, str.length(), true);
            range = new CellRange(sheet, cell, cell);
        } else {
            CellRefParser start = new CellRefParser(str, separatorIndex + 1, colon, true);
            CellRefParser end = new CellRefParser(str, colon + 1, str.length(), true);
            range = new CellRange(sheet, start, end);
        }
        return range;
    }

    /**
     * Shared cache for quoteSheetName, keyed by the raw name. Because get and put are separate
     * calls, two threads may compute the same entry, and both store the same result.
     */
    private static final ConcurrentHashMap<String, String> labelCache = new ConcurrentHashMap<>();

    /**
     * Returns the index of the comma that ends the argument beginning at start, or arg.length()
     * when none follows. For "'a,b',C1" with start 0, the quoted part ends at 4 and the result is
     * 5 rather than 2.
     */
    public static int findSeparator(int start, String arg) {
        int separator = arg.indexOf(',', start);
        if (separator == -1) {
            separator = arg.length();
        } else {
            int previous = arg.lastIndexOf(',', start);
            // The two indexes match only when the character at start is itself a comma, so in
            // practice the quote test alone decides whether to skip a quoted argument.
            if (separator != previous && arg.charAt(start) == '\'') {
                // skip past the quoted part and expect the separator after it
                int position = start + 1;
                for (; position < arg.length(); position++) {
                    // A quote preceded by a backslash or by another quote does not end the quoted
                    // part, so doubled quotes inside the name are stepped over.
                    if (arg.charAt(position) == '\'' && arg.charAt(position - 1) != '\\' && arg.charAt(position - 1) != '\'') {
                        break;
                    }
                }
                // If no comma follows the closing quote, the argument runs to the end of the
                // string.
                separator = arg.indexOf(',', position);
                if (separator == -1) {
                    separator = arg.length();
                }
            }
        }
        return separator;
    }

    /**
     * Builds the smallest plain range on the first range's sheet that covers all the inputs. For
     * A1:B2 and D5 the result is A1:D5. The list must not be empty, because get(0) throws
     * otherwise.
     */
    public static CellRange boundingRange(List<CellRange> ranges, boolean includeColumnRanges) {
        // The first range seeds the running minimum and maximum; the loop then visits every
        // element, including the first.
        CellRange first = ranges.get(0);
        int minColumn = first.startColumn;
        int minRow = first.startRow;
        int maxColumn = minColumn;
        int maxRow = minRow;
        for (int index = ranges.size() - 1; index >= 0; index--) {
            CellRange range = ranges.get(index);
            if (range.startColumn < minColumn) {
                minColumn = range.startColumn;
            }
            if (range.startRow < minRow) {
                minRow = range.startRow;
            }
            if (range.endColumn > maxColumn) {
                maxColumn = range.endColumn;
            }
            // A whole-column range has endRow MAX_ROWS, so unless includeColumnRanges is set it
            // cannot stretch the box to the last row. Its startRow of 0 still lowers minRow.
            if (range.endRow > maxRow && (includeColumnRanges || !range.columnRange)) {
                maxRow = range.endRow;
            }
        }
        // The result has no '$' flags and is never a column or row range, whatever the inputs
        // were.
        return new CellRange(first.sheet, false, false, false, false, indexToLabel(minColumn), minRow,
                false, false, indexToLabel(maxColumn), maxRow);
    }

    /**
     * The three patterns are compiled at class initialization from decoded table entries and are
     * matched against one character at a time in quoteSheetName.
     */
    private static final Pattern identCharPattern = Pattern.compile(decodeString(12336, -7041));
    private static final Pattern reservedCharPattern = Pattern.compile(decodeString(12347, -29669));
    private static final Pattern invalidCharPattern = Pattern.compile(decodeString(12337, 15616));

    /**
     * Returns the name unchanged or in quoted form, and caches the answer per name in labelCache.
     */
    public static String quoteSheetName(String str) {
        String quoted = labelCache.get(str);
        if (quoted == null) {
            CellRefParser range = new CellRefParser(str, 0, str.length(), false);
            // Quoting is forced when the whole name parses as a valid cell reference with a
            // positive row (e.g. A1), or when it starts with something other than a letter or '_'.
            boolean quote = range.valid && range.row > 0 || str.length() > 0 && !Character.isLetter(str.charAt(0)) && str.charAt(0) != '_';
            // The loop stops at the first character that demands quoting. '.' and '_' are exempt
            // from the identCharPattern test only.
            for (int i = 0; !quote && i < str.length(); i++) {
                String letter = Character.toString(str.charAt(i));
                quote =
                        invalidCharPattern.matcher(letter).matches() ||
                                Character.isISOControl(str.charAt(i)) ||
                                reservedCharPattern.matcher(letter).matches() ||
                                str.charAt(i) != '.' && str.charAt(i) != '_' && identCharPattern.matcher(letter).matches();
            }
            // The computed result is stored even when it equals the input, so later calls for the
            // same name skip the character scan.
            quoted = quote ? str.replace("", decodeString(12342, 20754)) + '\'' : str;
            labelCache.put(str, quoted);
        }
        return quoted;
    }

    /**
     * Writes a decoded prefix and then the bounds, with decoded separators between the parts. A
     * single cell is written without an end part.
     */
    public final void appendQualified(StringBuilder builder) {
        builder.append(decodeString(12340, 17284));
        // Column ranges print their two labels, row ranges print their two row numbers, and cell
        // ranges print label, '$' and row for each end.
        if (columnRange) {
            builder
                    .append(startLabel)
                    .append(decodeString(12341, 6730))
                    .append(endLabel);
        } else if (rowRange) {
            builder.append(startRow).append(decodeString(12339, -24493)).append(endRow);
        } else {
            builder.append(startLabel).append('$').append(startRow);
            if (startColumn != endColumn || startRow != endRow) {
                builder.append(decodeString(12339, -24493)).append(endLabel).append('$').append(endRow);
            }
        }
    }

    @Override
    public final String toString() {
        return this.format(new StringBuilder());
    }

    /**
     * Clears the builder first, so any earlier content is lost. The same builder can be reused for
     * each call.
     */
    public final String format(StringBuilder builder) {
        builder.setLength(0);
        appendTo(builder);
        return builder.toString();
    }

    /**
     * Writes the range in A1 style, with '$' placed before whichever column or row part is
     * absolute. For columns 0..1 and rows 1..2 with only absoluteStartRow set, the output is
     * A$1:B2.
     */
    public final void appendTo(StringBuilder builder) {
        if (columnRange) {
            if (absoluteStartColumn) {
                builder.append('$');
            }
            builder.append(startLabel).append(':');
            if (absoluteEndColumn) {
                builder.append('$');
            }
            builder.append(endLabel);
        } else if (rowRange) {
            if (absoluteStartRow) {
                builder.append('$');
            }
            builder.append(startRow).append(':');
            if (absoluteEndRow) {
                builder.append('$');
            }
            builder.append(endRow);
        } else {
            if (absoluteStartColumn) {
                builder.append('$');
            }
            builder.append(startLabel);
            if (absoluteStartRow) {
                builder.append('$');
            }
            builder.append(startRow);
            // A single cell is printed once, unless its two ends differ in a '$' flag. A range
            // with bounds A1 but flags $A1 and A1 still prints as $A1:A1 so that no flag is lost.
            if (startRow != endRow || startColumn != endColumn || absoluteStartColumn != absoluteEndColumn || absoluteStartRow != absoluteEndRow) {
                builder.append(':');
                if (absoluteEndColumn) {
                    builder.append('$');
                }
                builder.append(endLabel);
                if (absoluteEndRow) {
                    builder.append('$');
                }
                builder.append(endRow);
            }
        }
    }

    /**
     * Prints the range with every relative column moved by startShift, while absolute columns and
     * all rows keep their values: B2:C3 with shift 2 gives D2:E3, and $B2 gives $B2.
     */
    public final void appendShiftedColumns(int startShift, StringBuilder builder) {
        if (rowRange) {
            this.appendTo(builder);
        } else {
            if (absoluteStartColumn) {
                builder.append('$');
            }
            // Labels come from indexToLabel on the index, not from startLabel. A shift that
            // reaches MAX_COLS therefore prints the out-of-range label rather than throwing.
            builder.append(indexToLabel(absoluteStartColumn ? startColumn : startColumn + startShift));
            if (columnRange) {
                builder.append(':');
                if (absoluteEndColumn) {
                    builder.append('$');
                }
                builder.append(indexToLabel(absoluteEndColumn ? endColumn : endColumn + startShift));
            } else {
                if (absoluteStartRow) {
                    builder.append('$');
                }
                builder.append(startRow);
                if (startRow != endRow || startColumn != endColumn || absoluteStartColumn != absoluteEndColumn || absoluteStartRow != absoluteEndRow) {
                    builder.append(':');
                    if (absoluteEndColumn) {
                        builder.append('$');
                    }
                    builder.append(indexToLabel(absoluteEndColumn ? endColumn : endColumn + startShift));
                    if (absoluteEndRow) {
                        builder.append('$');
                    }
                    builder.append(endRow);
                }
            }
        }
    }

    /**
     * Prints the range with every relative row moved by rowShift, while absolute rows and all
     * column labels stay as they are: A5 with shift 3 gives A8, and A$5 stays A$5. Column ranges
     * have no rows and are printed unchanged.
     */
    public final void appendShifted(int rowShift, StringBuilder builder) {
        if (columnRange) {
            this.appendTo(builder);
        } else {
            if (absoluteStartColumn) {
                builder.append('$');
            }
            builder.append(startLabel);
            // Row ranges always take the two-ended form, so a single whole row is still printed
            // with both ends.
            if (startRow != endRow || startColumn != endColumn || absoluteStartColumn != absoluteEndColumn || absoluteStartRow != this.absoluteEndRow || rowRange) {
                if (absoluteStartRow) {
                    // An absolute row keeps its stored number and its '$'; only relative rows get
                    // the shift added.
                    builder.append('$').append(startRow);
                } else {
                    builder.append(startRow + rowShift);
                }
                builder.append(':');
                if (absoluteEndColumn) {
                    builder.append('$');
                }
                builder.append(endLabel);
                if (absoluteEndRow) {
                    builder.append('$').append(endRow);
                } else {
                    builder.append(endRow + rowShift);
                }
            } else {
                if (absoluteStartRow) {
                    builder.append('$').append(startRow);
                } else {
                    builder.append(startRow + rowShift);
                }
            }
        }
    }

    /**
     * Grows the far corner by the given deltas, clamping only at the upper limits. A zero delta
     * skips its axis, so endLabel is then left untouched. The start corner never moves.
     */
    public final void expand(int rowDelta, int colDelta) {
        if (!columnRange && rowDelta != 0) {
            endRow += rowDelta;
            // The row limit is MAX_ROWS itself, while the column limit below is MAX_COLS - 1,
            // matching the bounds that the constructor gives whole-column and whole-row ranges.
            if (endRow > MAX_ROWS) {
                endRow = MAX_ROWS;
            }
        }

        if (!rowRange && colDelta != 0) {
            endColumn += colDelta;
            if (endColumn >= MAX_COLS) {
                endColumn = MAX_COLS - 1;
            }
            endLabel = indexToLabel(endColumn);
        }
    }

    /**
     * Same as expand, but it applies the deltas even when they are zero. For any range that is not
     * a row range, endLabel is therefore always rebuilt from endColumn.
     */
    public final void expandBounds(int rowDelta, int colDelta) {
        if (!columnRange) {
            endRow += rowDelta;
            if (endRow > MAX_ROWS) {
                endRow = MAX_ROWS;
            }
        }
        if (!rowRange) {
            endColumn += colDelta;
            if (endColumn >= MAX_COLS) {
                endColumn = MAX_COLS - 1;
            }
            endLabel = indexToLabel(endColumn);
        }
    }

    /**
     * Moves both row bounds by shift in place, with each end clamped at MAX_ROWS. There is no
     * lower clamp, so a negative shift can take the rows below 1. Column ranges are left alone.
     */
    public final void shiftRows(int shift) {
        if (!columnRange) {
            startRow += shift;
            if (startRow > MAX_ROWS) {
                startRow = MAX_ROWS;
            }

            endRow += shift;
            if (endRow > MAX_ROWS) {
                endRow = MAX_ROWS;
            }
        }
    }

    /**
     * Moves both column bounds in place and rebuilds both labels. Only endColumn is clamped, so a
     * start pushed past the limit gets the label that indexToLabel returns for out-of-range
     * indexes.
     */
    public final void shiftColumns(int shift) {
        if (!rowRange) {
            startColumn += shift;
            endColumn += shift;
            if (endColumn >= MAX_COLS) {
                endColumn = MAX_COLS - 1;
            }
            startLabel = indexToLabel(startColumn);
            endLabel = indexToLabel(endColumn);
        }
    }

    /**
     * Inclusive point test on the row and column fields of the Bounds. The sheet is not checked.
     */
    public final boolean contains(Bounds bounds) {
        if (bounds.row >= startRow && bounds.row <= endRow) {
            return bounds.column >= startColumn && bounds.column <= endColumn;
        } else {
            return false;
        }
    }

    /**
     * Same inclusive test as contains, with the cell's parent index taken as the row and its
     * position as the column. The sheet is not checked.
     */
    public final boolean containsCell(CellElement cell) {
        if (cell.parent.index >= startRow && cell.parent.index <= endRow) {
            return cell.position >= startColumn && cell.position <= endColumn;
        } else {
            return false;
        }
    }

    /**
     * True when this range lies wholly inside the argument on the same sheet. The direction
     * matters: A1:B2 includes-tests true against A1:C3, but not the other way round.
     */
    public final boolean includes(CellRange range) {
        if (sheet == range.sheet && endRow <= range.endRow) {
            return startRow >= range.startRow && startColumn >= range.startColumn && endColumn <= range.endColumn;
        } else {
            return false;
        }
    }

    /**
     * Inclusive overlap on both axes, so A1:B2 and B2:C3 intersect because they share B2.
     */
    public final boolean intersects(CellRange range) {
        if (sheet != range.sheet) {
            return false;
        }

        if (endRow < range.startRow || startRow > range.endRow) {
            return false;
        }

        return !(startColumn > range.endColumn || endColumn < range.startColumn);
    }

    /**
     * Reports whether the row spans overlap, ignoring columns. When the first test finds the spans
     * disjoint, the second expression evaluates to false as well, so the result is true exactly
     * when the rows overlap.
     */
    public final boolean overlapsRows(CellRange range) {
        if (sheet != range.sheet) {
            return false;
        }

        if (endRow < range.startRow || startRow > range.endRow) {
            return range.endRow >= startRow && range.startRow <= endRow;
        } else {
            return true;
        }
    }

    /**
     * True when this range starts on a row after the argument ends and the two column spans
     * overlap, i.e. it sits in the argument's column band strictly lower down.
     */
    public final boolean isBelow(CellRange range) {
        if (sheet != range.sheet) {
            return false;
        } else if (startRow > range.endRow) {
            if (startColumn <= range.endColumn) {
                return endColumn >= range.startColumn;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Mirror of isBelow for columns: this range starts after the argument's last column and the
     * two row spans overlap.
     */
    public final boolean isRightOf(CellRange range) {
        if (sheet != range.sheet) {
            return false;
        } else if (startColumn > range.endColumn) {
            if (startRow <= range.endRow) {
                return endRow >= range.startRow;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares the sheet by reference, the two kind flags and the four bounds. '$' flags and
     * labels are ignored, so $A$1 and A1 compare as the same.
     */
    public final boolean sameAs(CellRange range) {
        if (sheet != range.sheet
                || columnRange != range.columnRange
                || rowRange != range.rowRange
                || startRow != range.startRow
                || endRow != range.endRow
                || startColumn != range.startColumn) {
            return false;
        } else {
            return endColumn == range.endColumn;
        }
    }

    /**
     * Single shared instance, so every caller that gets the error result receives this same
     * object.
     */
    private static Bounds refErrorRange = new Bounds(-1, -1);

    /**
     * Fast parser for a plain, unvalidated reference of one to three uppercase letters followed by
     * a row. C7 gives column 2, AB12 gives 26*1 + 1 = 27, and ABC1 gives 676*1 + 26*2 + 2 = 730.
     * The string needs at least two characters, because charAt(1) is read before its length is
     * checked.
     */
    public static Bounds parseCell(String ref) {
        if (decodeString(12338, 6920).equals(ref)) {
            return refErrorRange;
        } else {
            // The second character decides the label length: a non-letter means a one-letter
            // column, and the row then starts at index 1.
            char button = ref.charAt(1);
            if (button < 'A' || button > 'Z') {
                int row = NumberParser.length(1, ref);
                return new Bounds(row, ref.charAt(0) - 'A');
            } else if (ref.length() > 2) {
                char sub1;
                // A third uppercase letter means a three-letter column, with the row starting at
                // index 3; otherwise the label has two letters.
                if ((sub1 = ref.charAt(2)) >= 'A' && sub1 <= 'Z') {
                    int row = NumberParser.length(3, ref);
                    // Leading letters count from 1 (charAt - 0x40, so 'A' counts as 1) and only
                    // the last letter counts from 0, which yields the same zero-based index as
                    // labelToIndex.
                    return new Bounds(row, 26 * 26 * (ref.charAt(0) - 0x40) + 26 * (button - 0x40) + (sub1 - 'A'));
                } else {
                    int row = NumberParser.length(2, ref);
                    return new Bounds(row, 26 * (ref.charAt(0) - 0x40) + (button - 'A'));
                }
            } else {
                int row = NumberParser.length(2, ref);
                return new Bounds(row, 26 * (ref.charAt(0) - 0x40) + (button - 'A'));
            }
        }
    }

    /**
     * Validating alternative to parseCell that returns null instead of a wrong result when the
     * text is not a valid reference.
     */
    public static Bounds parseCellChecked(String cell) {
        CellRefParser range = new CellRefParser(cell, 0, cell.length(), false);
        return range.valid ? new Bounds(range.row, range.column) : null;
    }

    /**
     * Converts the whole label, so its length selects the formula in labelToIndex.
     */
    private static int toColumnIndex(String label) {
        return labelToIndex(label, label.length());
    }

    /**
     * Zero-based index from the first len letters: Z gives 25, AA gives 26*1 + 0 = 26, and AAA
     * gives 676 + 26 + 0 = 702. Any len other than 2 or 3 falls back to the one-letter formula
     * using only the first character.
     */
    public static int labelToIndex(String label, int len) {
        return len == 2 ? 26 * (label.charAt(0) - 0x40) + (label.charAt(1) - 'A') :
                len == 3 ? 26 * 26 * (label.charAt(0) - 0x40) + 26 * (label.charAt(1) - 0x40) + (label.charAt(2) - 'A') :
                        label.charAt(0) - 'A';
    }

    /**
     * Holds all 18278 labels of one to three letters (26 + 676 + 17576) in index order, so
     * indexToLabel is an array lookup and the inverse of labelToIndex.
     */
    private static final String[] COLUMN_LABELS = new String[26 + 26 * 26 + 26 * 26 * 26];

    static {
        // The three loops fill the table in order: single letters at 0..25, two letters at 26..701
        // and three letters from 702 on. This ordering is the one that labelToIndex computes.
        int index = 0;

        for (char letter = 'A'; letter <= 'Z'; letter++) {
            COLUMN_LABELS[index++] = Character.toString(letter);
        }

        for (char parent = 'A'; parent <= 'Z'; parent++) {
            for (char letter = 'A'; letter <= 'Z'; letter++) {
                COLUMN_LABELS[index++] = new String(new char[]{parent, letter});
            }
        }

        for (char parent = 'A'; parent <= 'Z'; parent++) {
            for (char parent2 = 'A'; parent2 <= 'Z'; parent2++) {
                for (char letter = 'A'; letter <= 'Z'; letter++) {
                    COLUMN_LABELS[index++] = new String(new char[]{parent, parent2, letter});
                }
            }
        }
    }

    /**
     * Indexes at or above MAX_COLS return a decoded fallback string instead of reading further
     * into the table; index 16383 maps to XFD. A negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String indexToLabel(int index) {
        return index >= MAX_COLS ? decodeString(12346, 1769) : COLUMN_LABELS[index];
    }

    /**
     * Static accessor that returns the range's startColumn.
     */
    static int startColumnOf(CellRange range) {
        return range.startColumn;
    }

    /**
     * Returns the table entry chosen by no, decoded on first use and cached afterwards. The low
     * and high bytes of seed, each reduced by a per-string key, drive the decoding.
     */
    private static String decodeString(int no, int seed) {
        // Maps the caller's number to a slot in the table; for example, no 12343 selects slot 5.
        int index = (no ^ 0x3032) & 0xffff;
        int hi = (seed & 0xffff) >>> 8;
        int lo = seed & 0xff;
        // Decoding happens only once per slot; later calls return the cached String straight away.
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();

            // The low byte of the first encoded character picks the key through the switch. The
            // value 92 is kept for any byte the switch does not list.
            int key = 92;
            switch (chars[0] & 0xff) {
                case 0:
                    key = 215;
                    break;
                case 1:
                    key = 149;
                    break;
                case 2:
                    key = 192;
                    break;
                case 3:
                    key = 174;
                    break;
                case 4:
                    key = 143;
                    break;
                case 5:
                    key = 20;
                    break;
                case 6:
                    key = 89;
                    break;
                case 7:
                    key = 47;
                    break;
                case 8:
                    key = 44;
                    break;
                case 9:
                    key = 170;
                    break;
                case 10:
                    key = 186;
                    break;
                case 11:
                    key = 77;
                    break;
                case 12:
                    key = 187;
                    break;
                case 13:
                    key = 210;
                    break;
                case 14:
                    key = 246;
                    break;
                case 15:
                    key = 34;
                    break;
                case 16:
                    key = 4;
                    break;
                case 17:
                    key = 38;
                    break;
                case 18:
                    key = 119;
                    break;
                case 19:
                    key = 66;
                    break;
                case 20:
                    key = 176;
                    break;
                case 21:
                    key = 98;
                    break;
                case 22:
                    key = 101;
                    break;
                case 23:
                    key = 165;
                    break;
                case 24:
                    key = 214;
                    break;
                case 25:
                    key = 88;
                    break;
                case 26:
                    key = 43;
                    break;
                case 27:
                    key = 195;
                    break;
                case 28:
                    key = 59;
                    break;
                case 29:
                    key = 61;
                    break;
                case 30:
                    key = 42;
                    break;
                case 31:
                    key = 231;
                    break;
                case 32:
                    key = 183;
                    break;
                case 33:
                    key = 123;
                    break;
                case 34:
                    key = 6;
                    break;
                case 35:
                    key = 146;
                    break;
                case 36:
                    key = 49;
                    break;
                case 37:
                    key = 133;
                    break;
                case 38:
                    key = 153;
                    break;
                case 39:
                    key = 144;
                    break;
                case 40:
                    key = 60;
                    break;
                case 41:
                    key = 110;
                    break;
                case 42:
                    key = 2;
                    break;
                case 43:
                    key = 229;
                    break;
                case 44:
                    key = 182;
                    break;
                case 45:
                    key = 131;
                    break;
                case 46:
                    key = 136;
                    break;
                case 47:
                    key = 181;
                    break;
                case 48:
                    key = 122;
                    break;
                case 49:
                    key = 79;
                    break;
                case 50:
                    key = 113;
                    break;
                case 51:
                    key = 162;
                    break;
                case 52:
                    key = 39;
                    break;
                case 53:
                    key = 55;
                    break;
                case 54:
                    key = 235;
                    break;
                case 55:
                    key = 197;
                    break;
                case 56:
                    key = 126;
                    break;
                case 57:
                    key = 158;
                    break;
                case 58:
                    key = 57;
                    break;
                case 59:
                    key = 201;
                    break;
                case 60:
                    key = 208;
                    break;
                case 61:
                    key = 161;
                    break;
                case 62:
                    key = 154;
                    break;
                case 63:
                    key = 74;
                    break;
                case 64:
                    key = 97;
                    break;
                case 65:
                    key = 190;
                    break;
                case 66:
                    key = 191;
                    break;
                case 67:
                    key = 99;
                    break;
                case 68:
                    key = 1;
                    break;
                case 69:
                    key = 78;
                    break;
                case 70:
                    key = 15;
                    break;
                case 71:
                    key = 172;
                    break;
                case 72:
                    key = 225;
                    break;
                case 73:
                    key = 104;
                    break;
                case 74:
                    key = 82;
                    break;
                case 75:
                    key = 148;
                    break;
                case 76:
                    key = 85;
                    break;
                case 77:
                    key = 239;
                    break;
                case 78:
                    key = 138;
                    break;
                case 79:
                    key = 207;
                    break;
                case 80:
                    key = 209;
                    break;
                case 81:
                    key = 200;
                    break;
                case 82:
                    key = 221;
                    break;
                case 83:
                    key = 233;
                    break;
                case 84:
                    key = 105;
                    break;
                case 85:
                    key = 180;
                    break;
                case 86:
                    key = 199;
                    break;
                case 87:
                    key = 127;
                    break;
                case 88:
                    key = 75;
                    break;
                case 89:
                    key = 14;
                    break;
                case 90:
                    key = 224;
                    break;
                case 91:
                    key = 167;
                    break;
                case 92:
                    key = 193;
                    break;
                case 93:
                    key = 248;
                    break;
                case 94:
                    key = 7;
                    break;
                case 95:
                    key = 56;
                    break;
                case 96:
                    key = 117;
                    break;
                case 97:
                    key = 202;
                    break;
                case 98:
                    key = 62;
                    break;
                case 99:
                    key = 159;
                    break;
                case 100:
                    key = 218;
                    break;
                case 101:
                    key = 0;
                    break;
                case 102:
                    key = 206;
                    break;
                case 103:
                    key = 116;
                    break;
                case 104:
                    key = 96;
                    break;
                case 105:
                    key = 18;
                    break;
                case 106:
                    key = 137;
                    break;
                case 107:
                    key = 242;
                    break;
                case 108:
                    key = 114;
                    break;
                case 109:
                    key = 247;
                    break;
                case 110:
                    key = 64;
                    break;
                case 111:
                    key = 169;
                    break;
                case 112:
                    key = 103;
                    break;
                case 113:
                    key = 254;
                    break;
                case 114:
                    key = 50;
                    break;
                case 115:
                    key = 21;
                    break;
                case 116:
                    key = 220;
                    break;
                case 117:
                    key = 58;
                    break;
                case 118:
                    key = 37;
                    break;
                case 119:
                    key = 150;
                    break;
                case 120:
                    key = 94;
                    break;
                case 121:
                    key = 102;
                    break;
                case 122:
                    key = 205;
                    break;
                case 123:
                    key = 166;
                    break;
                case 124:
                    key = 91;
                    break;
                case 125:
                    key = 212;
                    break;
                case 126:
                    key = 41;
                    break;
                case 127:
                    key = 185;
                    break;
                case 128:
                    key = 83;
                    break;
                case 129:
                    key = 72;
                    break;
                case 130:
                    key = 124;
                    break;
                case 131:
                    key = 23;
                    break;
                case 132:
                    key = 115;
                    break;
                case 133:
                    key = 203;
                    break;
                case 134:
                    key = 51;
                    break;
                case 135:
                    key = 125;
                    break;
                case 136:
                    key = 241;
                    break;
                case 137:
                    key = 10;
                    break;
                case 138:
                    key = 12;
                    break;
                case 139:
                    key = 107;
                    break;
                case 140:
                    key = 140;
                    break;
                case 141:
                    key = 87;
                    break;
                case 142:
                    key = 226;
                    break;
                case 143:
                    key = 54;
                    break;
                case 144:
                    key = 213;
                    break;
                case 145:
                    key = 67;
                    break;
                case 146:
                    key = 40;
                    break;
                case 147:
                    key = 29;
                    break;
                case 148:
                    key = 155;
                    break;
                case 149:
                    key = 223;
                    break;
                case 150:
                    key = 240;
                    break;
                case 151:
                    key = 84;
                    break;
                case 152:
                    key = 152;
                    break;
                case 153:
                    key = 3;
                    break;
                case 154:
                    key = 93;
                    break;
                case 155:
                    key = 230;
                    break;
                case 156:
                    key = 86;
                    break;
                case 157:
                    key = 73;
                    break;
                case 158:
                    key = 111;
                    break;
                case 159:
                    key = 19;
                    break;
                case 160:
                    key = 11;
                    break;
                case 161:
                    key = 76;
                    break;
                case 162:
                    key = 227;
                    break;
                case 163:
                    key = 177;
                    break;
                case 164:
                    key = 249;
                    break;
                case 165:
                    key = 179;
                    break;
                case 166:
                    key = 106;
                    break;
                case 167:
                    key = 52;
                    break;
                case 168:
                    key = 164;
                    break;
                case 169:
                    key = 71;
                    break;
                case 170:
                    key = 222;
                    break;
                case 171:
                    key = 24;
                    break;
                case 172:
                    key = 65;
                    break;
                case 173:
                    key = 145;
                    break;
                case 174:
                    key = 184;
                    break;
                case 175:
                    key = 219;
                    break;
                case 176:
                    key = 128;
                    break;
                case 177:
                    key = 46;
                    break;
                case 178:
                    key = 234;
                    break;
                case 179:
                    key = 232;
                    break;
                case 180:
                    key = 139;
                    break;
                case 181:
                    key = 45;
                    break;
                case 182:
                    key = 251;
                    break;
                case 183:
                    key = 100;
                    break;
                case 184:
                    key = 250;
                    break;
                case 185:
                    key = 236;
                    break;
                case 186:
                    key = 48;
                    break;
                case 187:
                    key = 198;
                    break;
                case 188:
                    key = 237;
                    break;
                case 189:
                    key = 253;
                    break;
                case 190:
                    key = 118;
                    break;
                case 191:
                    key = 121;
                    break;
                case 192:
                    key = 151;
                    break;
                case 193:
                    key = 17;
                    break;
                case 194:
                    key = 63;
                    break;
                case 195:
                    key = 27;
                    break;
                case 196:
                    key = 217;
                    break;
                case 197:
                    key = 36;
                    break;
                case 198:
                    key = 81;
                    break;
                case 199:
                    key = 228;
                    break;
                case 200:
                    key = 8;
                    break;
                case 201:
                    key = 135;
                    break;
                case 202:
                    key = 168;
                    break;
                case 203:
                    key = 108;
                    break;
                case 204:
                    key = 147;
                    break;
                case 205:
                    key = 255;
                    break;
                case 206:
                    key = 130;
                    break;
                case 207:
                    key = 33;
                    break;
                case 208:
                    key = 132;
                    break;
                case 209:
                    key = 69;
                    break;
                case 210:
                    key = 134;
                    break;
                case 211:
                    key = 31;
                    break;
                case 212:
                    key = 204;
                    break;
                case 213:
                    key = 245;
                    break;
                case 214:
                    key = 157;
                    break;
                case 215:
                    key = 194;
                    break;
                case 216:
                    key = 35;
                    break;
                case 217:
                    key = 5;
                    break;
                case 218:
                    key = 189;
                    break;
                case 219:
                    key = 13;
                    break;
                case 220:
                    key = 120;
                    break;
                case 221:
                    key = 129;
                    break;
                case 222:
                    key = 171;
                    break;
                case 223:
                    key = 26;
                    break;
                case 224:
                    key = 175;
                    break;
                case 225:
                    key = 70;
                    break;
                case 226:
                    key = 243;
                    break;
                case 227:
                    key = 216;
                    break;
                case 228:
                    key = 109;
                    break;
                case 229:
                    key = 30;
                    break;
                case 230:
                    key = 90;
                    break;
                case 231:
                    key = 28;
                    break;
                case 232:
                    key = 95;
                    break;
                case 233:
                    key = 142;
                    break;
                case 234:
                    key = 25;
                    break;
                case 235:
                    key = 53;
                    break;
                case 236:
                    key = 68;
                    break;
                case 237:
                    key = 244;
                    break;
                case 238:
                    key = 141;
                    break;
                case 239:
                    key = 252;
                    break;
                case 240:
                    key = 112;
                    break;
                case 241:
                    key = 9;
                    break;
                case 242:
                    key = 238;
                    break;
                case 243:
                    key = 156;
                    break;
                case 244:
                    key = 16;
                    break;
                case 245:
                    key = 196;
                    break;
                case 246:
                    key = 178;
                    break;
                case 247:
                    key = 32;
                    break;
                case 248:
                    key = 160;
                    break;
                case 249:
                    key = 80;
                    break;
                case 250:
                    key = 173;
                    break;
                case 251:
                    key = 188;
                    break;
                case 252:
                    key = 211;
                    break;
                case 253:
                    key = 22;
                    break;
                case 254:
                    key = 163;
                    break;
            }

            // The two seeds start as the low and high bytes of seed minus the key, wrapped into
            // 0..255 by adding 256 when the result is negative.
            int[] seeds = new int[2];
            seeds[0] = lo - key;
            if (seeds[0] < 0) {
                seeds[0] = seeds[0] + 256;
            }

            seeds[1] = hi - key;
            if (seeds[1] < 0) {
                seeds[1] = seeds[1] + 256;
            }
            // Even positions use the first seed and odd positions the second, so the two seeds
            // advance independently.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] ^= seeds[0];
                    // After each XOR the seed is rotated right by 3 within 8 bits and mixed with
                    // the just-decoded character. Every character therefore depends on all the
                    // earlier ones at the same parity.
                    seeds[0] = (((seeds[0] >>> 3) | (seeds[0] << 5)) ^ chars[i]) & 0xff;
                    continue;
                }
                chars[i] ^= seeds[1];
                seeds[1] = (((seeds[1] >>> 3) | (seeds[1] << 5)) ^ chars[i]) & 0xff;
            }

            // The cache write is not synchronized, so concurrent first calls may each decode the
            // slot. They produce equal strings, and intern makes them the same instance.
            decodedStrings[index] = new String(chars).intern();
        }

        return decodedStrings[index];
    }

    /**
     * Returns a range with this range's rows whose columns are widened to cover every touching
     * entry on the same sheet in the context's group. When there is nothing to merge against, it
     * returns this itself.
     */
    public final CellRange mergeWith(ArrayList<CellRange> rawRanges, RangeContext context) {
        // Merging happens when earlier ranges were collected or when the context knows this sheet;
        // otherwise no widening is possible.
        if (!rawRanges.isEmpty() || context.containsSheet(sheet)) {
            boolean overlap;
            // Appends this range to the caller's list, so the list grows on each merging call.
            rawRanges.add(this);
            int oldStartCol = rawRanges.get(0).startColumn;
            int oldEndCol = rawRanges.get(0).endColumn;
            // Starts from the column span of all collected ranges, this one included. For C5:D9
            // alone the span is C..D.
            for (int index = rawRanges.size() - 1; index >= 0; index--) {
                CellRange range = rawRanges.get(index);
                oldStartCol = Math.min(oldStartCol, range.startColumn);
                oldEndCol = Math.max(oldEndCol, range.endColumn);
            }


            int minCol = oldStartCol;
            int maxCol = oldEndCol;
            // Repeats full passes until one pass widens nothing. Widening can bring new entries
            // into contact, so a single pass is not enough.
            do {
                overlap = false;
                RangeGroup rowGroup = context.groups.get(sheet);
                if (rowGroup != null) {
                    for (int index = 0; index < rowGroup.entries.size(); index++) {
                        CellRange range = rowGroup.entries.get(index).range;
                        // An entry joins when it starts at or above this range's last row and its
                        // columns touch the current span. Starting from C5:D9, an entry D2:F2
                        // widens the span to C..F, and a later pass can then pick up an entry at
                        // G.
                        if (range.startRow <= endRow && range.startColumn <= maxCol && range.endColumn >= minCol) {
                            int oldMinimum = minCol;
                            int oldMax = maxCol;
                            minCol = Math.min(minCol, range.startColumn);
                            maxCol = Math.max(maxCol, range.endColumn);
                            // Once one entry in a pass changed the span, the flag stays set for
                            // the rest of that pass.
                            if (!overlap) {
                                overlap = oldMinimum != minCol || oldMax != maxCol;
                            }
                        }
                    }
                }
            } while (overlap);


            // Packs both columns into one long and unpacks them at once. For non-negative indexes
            // the high half gives minCol back and the low half gives maxCol.
            long minmax = (long) minCol << 32L | maxCol;
            return new CellRange(
                    sheet,
                    indexToLabel((int) (minmax >> 32)),
                    startRow,
                    indexToLabel((int) minmax),
                    endRow
            );
        } else {
            // Returns the same object, not a copy, so callers must not assume a new instance when
            // nothing was merged.
            return this;
        }
    }

}
