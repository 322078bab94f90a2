/*
 * Converts between column letters and zero-based indices, and parses cell and range text into
 * CellInfo, NamedCell and IndexedCell values. A single instance, built by the static initializer,
 * precomputes the 702 labels A to ZZ. columnLabel and parseNamedCell read that table, while
 * columnLabelIndex and columnOfRef compute indices arithmetically, so both directions stop at two
 * letters. parseSheetRange rewrites sheet-form text and hands it to parseAnyRange, while
 * parseQualifiedRange resolves an optional sheet name through a caller-supplied lookup. The
 * quoting helpers wrap sheet names that contain reserved characters.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.Seq;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.runtime.BoxesRunTime;

/**
 * Translates Excel column names to column numbers and column numbers to Excel column names.
 */
final class CellInfoCache {
    /**
     * Set by the constructor, which the static block runs once when the class is initialized.
     */
    public static CellInfoCache instance;

    static {
        new CellInfoCache();
    }

    /**
     * Shared marker that parseCell returns for the text headerFooter, with -1 for both
     * coordinates.
     */
    final CellInfo.IndexedCell headerFooter = new CellInfo.IndexedCell(-1, -1);

    final String[] columnLabels;

    private CellInfoCache() {
        // Must be assigned before the loop below, because ColumnLabelInitializer writes through
        // CellInfoCache.instance rather than through this.
        instance = this;
        // 26 single letters plus 26 * 26 two-letter labels make 702 slots, indices 0 (A) to 701
        // (ZZ).
        columnLabels = new String[26 * 27];
        Predef$.MODULE$.refArrayOps((Object[]) columnLabels).indices().foreach(new ColumnLabelInitializer());
    }

    /**
     * Parses an Excel cell name to CellInfo.IndexedCell. Examples: A13 -> column 0, B3 -> column 1, Z1 -> column 25, AA1 -> column 26
     *
     * @param ref cell name as in Excel
     * @return IndexedCell, column starting from 0
     */
    public final CellInfo.IndexedCell parseCell(String ref) {
        if (ref != null && ref.equals("headerFooter")) {
            return headerFooter;
        } else {
            // The ref needs at least two characters. A second character from A to Z means a
            // two-letter column, with the row digits starting at index 2: AB12 gives column 1 * 26
            // + 1 = 27, while C7 gives column 2.
            char l1 = ref.charAt(1);
            if (l1 >= 65 && l1 <= 90) {
                int row = DocxXmlUtils.parseDecimalFrom(2, ref);
                return new CellInfo.IndexedCell(row, (ref.charAt(0) - 64) * 26 + l1 - 65);
            } else {
                int row = DocxXmlUtils.parseDecimalFrom(1, ref);
                return new CellInfo.IndexedCell(row, ref.charAt(0) - 65);
            }
        }
    }

    /**
     * Repeats parseCell's column arithmetic without reading the row; the letters must start at
     * index 0, so no $ prefix is allowed.
     */
    public static int columnOfRef(String ref) {
        char l1 = ref.charAt(1);
        return l1 >= 65 && l1 <= 90 ? (ref.charAt(0) - 64) * 26 + l1 - 65 : ref.charAt(0) - 65;
    }

    /**
     * Converts through parseNamedCell and drops the $ flags; text it cannot parse gives None.
     */
    public final Option<CellInfo.IndexedCell> parseCellIndex(String ref) {
        Option<CellInfo.NamedCell> option = this.parseNamedCell(ref);
        if (option instanceof Some) {
            CellInfo.NamedCell namedCell = (CellInfo.NamedCell) ((Some) option).x();
            return new Some<>(new CellInfo.IndexedCell(namedCell.row, CellInfoCache.columnLabelIndex(namedCell.name)));
        }
        return (Option) None$.MODULE$;
    }

    /**
     * The arithmetic inverse of columnLabel for one or two uppercase letters: W gives 22, AB gives
     * 27 and ZZ gives 701. Characters after the second are ignored, so AB12 also gives 27.
     */
    public static int columnLabelIndex(String ref) {
        return ref.length() > 1 ? (ref.charAt(0) - 64) * 26 + ref.charAt(1) - 65 : ref.charAt(0) - 65;
    }

    public final String columnLabel(int column) {
        // Indices past 701 throw with this message, and a negative index throws
        // ArrayIndexOutOfBoundsException from the array access.
        if (column >= columnLabels.length) {
            throw new ArrayIndexOutOfBoundsException("Templater supports only up to two letters as columns. Detected too large column number: " + column);
        } else {
            return columnLabels[column];
        }
    }

    public final Option<CellInfo.NamedCell> parseNamedCell(String cellName) {
        // A leading $ marks the column absolute and moves the letters one place to the right.
        boolean absCol = cellName.charAt(0) == '$';
        int currentPos = absCol ? 1 : 0;
        // The row is absolute when the last $ sits anywhere but just before currentPos. For $B$3
        // the last $ is at 2, not 0, so absRow is true; for $B3 it is at 0, so false; B3 has none,
        // and -1 equals currentPos - 1.
        boolean absRow = cellName.lastIndexOf(36) != currentPos - 1;
        // Row digits start after the letters and, when the row is absolute, one place further to
        // skip its $.
        int rowPos = currentPos + (absRow ? 1 : 0);
        CellInfo.NamedCell cell;
        if (cellName.length() > currentPos + 1 && Character.isLetter(cellName.charAt(currentPos + 1))) {
            //two letters
            int row = DocxXmlUtils.parseDecimalPrefix(rowPos + 2, cellName);
            // A negative result from the row parse counts as failure and ends as None.
            if (row >= 0) {
                // The label is taken from the table, so name is the table's own string for that
                // column.
                String columnName = columnLabels[(cellName.charAt(currentPos) - 64) * 26 + cellName.charAt(currentPos + 1) - 65];
                cell = new CellInfo.NamedCell(columnName, row, absCol, absRow);
            } else {
                cell = null;
            }
        } else {
            //single letters
            int row = DocxXmlUtils.parseDecimalPrefix(rowPos + 1, cellName);
            if (row >= 0) {
                String columnName = columnLabels[cellName.charAt(currentPos) - 65];
                cell = new CellInfo.NamedCell(columnName, row, absCol, absRow);
            } else {
                cell = null;
            }
        }

        // Option.apply maps a null cell to None.
        Option<CellInfo.NamedCell> option = Option$.MODULE$.apply(cell);
        return option;
    }

    public final Option<CellInfo> parseQualifiedRange(Function1<String, PackagePart> sheetLookup, PackagePart fallbackSheet, String range) {
        String[] rawParts = (new StringOps(range)).split(':');
        // Text with three or more colon-separated parts gives None.
        if (rawParts.length >= 3) {
            return (Option) None$.MODULE$;
        } else {
            // The sheet name is the text before the last ! of the first part and is resolved
            // through sheetLookup; without a !, fallbackSheet is used.
            int bangIndex = rawParts[0].lastIndexOf(33);
            PackagePart targetSheet0 = fallbackSheet;
            String firstPart = rawParts[0];

            String rawSheetName;
            String startCell;
            if (bangIndex != -1) {
                rawSheetName = firstPart.substring(0, bangIndex);
                // Outer single quotes are removed, so 'Data 1'!A1 looks up Data 1.
                if (rawSheetName.length() > 2 && rawSheetName.charAt(0) == 39) {
                    rawSheetName = rawSheetName.substring(1, rawSheetName.length() - 1).replace("''", "'");
                }

                targetSheet0 = sheetLookup.apply(rawSheetName);
                startCell = rawParts[0].substring(bangIndex + 1);
            } else {
                startCell = firstPart;
            }

            PackagePart targetSheet = targetSheet0;
            Option<CellInfo.NamedCell> option = this.parseNamedCell(startCell);
            if (option instanceof Some) {
                CellInfo.NamedCell start = (CellInfo.NamedCell)((Some)option).x();
                Option result;
                // A lone cell becomes a one-cell range that repeats the start's flags on both
                // corners.
                if (rawParts.length == 1) {
                    result = new Some(new CellInfo(targetSheet, start.colAbsolute, start.rowAbsolute, start.name, start.row, start.colAbsolute, start.rowAbsolute, start.name, start.row));
                } else {
                    Option<CellInfo.NamedCell> endOption = this.parseNamedCell(rawParts[rawParts.length - 1]);
                    if (endOption instanceof Some) {
                        CellInfo.NamedCell end = (CellInfo.NamedCell)((Some)endOption).x();
                        // The end cell keeps its own $ flags, independent of the start.
                        result = new Some(new CellInfo(targetSheet, start.colAbsolute, start.rowAbsolute, start.name, start.row, end.colAbsolute, end.rowAbsolute, end.name, end.row));
                    } else {
                        result = None$.MODULE$;
                    }
                }

                return result;
            } else {
                return (Option) None$.MODULE$;
            }
        }
    }

    /**
     * Expects a sheet name, a ! and a $ right after it, because parsing skips two characters past
     * the name. Sheet!$A$1:$C$5 becomes A1:C5. A side with no $ between letters and digits is a
     * whole-row reference, so Sheet!$2:$4 becomes A2:ZZ4.
     */
    public final CellInfo parseSheetRange(PackagePart sheetPackagePart, String range) {
        String startName = range.substring(0, range.lastIndexOf(33));
        String[] rawParts = (new StringOps(range.substring(startName.length() + 2))).split(':');
        int startDollar = rawParts[0].indexOf(36);
        String startABC = startDollar != -1 ? rawParts[0].substring(0, startDollar) : "A";
        String startDecimal = startDollar != -1 ? rawParts[0].substring(startABC.length() + 1) : rawParts[0];
        int firstRow = DocxXmlUtils.parseDecimal(startDecimal);
        String endABC;
        String endDecimal;
        // With one part, the same text supplies both ends, so Sheet!$B$3 becomes B3:B3 and
        // Sheet!$3 becomes A3:ZZ3.
        if (rawParts.length == 1) {
            endDecimal = rawParts[0];
            int endDollar = endDecimal.indexOf(36);
            endABC = endDollar != -1 ? endDecimal.substring(0, endDollar) : "ZZ";
            endDecimal = endDollar != -1 ? endDecimal.substring(endABC.length() + 1) : endDecimal;
            firstRow = DocxXmlUtils.parseDecimal(endDecimal);
            // The rebuilt text carries no $ markers, so the range parseAnyRange returns has all
            // flags false, and any parse failure there throws.
            return parseAnyRange(sheetPackagePart, (new StringBuilder(0)).append(startABC).append(BoxesRunTime.boxToInteger(firstRow)).append(":").append(endABC).append(BoxesRunTime.boxToInteger(firstRow)).toString());
        } else {
            endDecimal = rawParts[1].substring(1);
            int endDollar = endDecimal.indexOf(36);
            endABC = endDollar != -1 ? endDecimal.substring(0, endDollar) : "ZZ";
            endDecimal = endDollar != -1 ? endDecimal.substring(endABC.length() + 1) : endDecimal;
            int lastRow0 = DocxXmlUtils.parseDecimal(endDecimal);
            return parseAnyRange(sheetPackagePart, (new StringBuilder(0)).append(startABC).append(BoxesRunTime.boxToInteger(firstRow)).append(":").append(endABC).append(BoxesRunTime.boxToInteger(lastRow0)).toString());
        }
    }

    /**
     * Unlike parseQualifiedRange, this throws IllegalArgumentException on bad text, accepts no
     * sheet prefix and drops all $ flags. A1 becomes a one-cell range, and A1:B2:C3 is rejected
     * because of its second colon.
     */
    public final CellInfo parseAnyRange(PackagePart sheetPackagePart, String value) {
        int firstColon = value.indexOf(58);
        int lastColon = value.lastIndexOf(58);
        CellInfo range;
        if (firstColon == -1) {
            Option option = parseNamedCell(value);
            CellInfo single;
            if (option instanceof Some) {
                CellInfo.NamedCell start = (CellInfo.NamedCell)((Some)option).x();
                single = new CellInfo(sheetPackagePart, false, false, start.name, start.row, false, false, start.name, start.row);
            } else {
                single = null;
            }

            range = single;
            if (range == null) {
                throw new IllegalArgumentException((new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Error parsing range ", ""})))).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{value})));
            }
        } else {
            if (firstColon != lastColon) {
                throw new IllegalArgumentException((new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Unknown cell range ", ""})))).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{value})));
            }

            Option option1 = parseNamedCell(value.substring(0, firstColon));
            Option option2 = parseNamedCell(value.substring(firstColon + 1));
            // Both ends must parse, and a failure on either side gives the same Error parsing
            // range message.
            if (option1.isEmpty() || option2.isEmpty()) {
                throw new IllegalArgumentException((new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Error parsing range ", ""})))).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{value})));
            }

            Tuple2 cells = new Tuple2(option1.get(), option2.get());
            Tuple2 pair = new Tuple2(cells._1(), cells._2());
            CellInfo.NamedCell start = (CellInfo.NamedCell)pair._1();
            CellInfo.NamedCell end = (CellInfo.NamedCell)pair._2();
            range = new CellInfo(sheetPackagePart, false, false, start.name, start.row, false, false, end.name, end.row);
        }

        return range;
    }

    /**
     * Returns the bounding box of all ranges, taking the sheet of the first and clearing the $
     * flags: A1:B2 and D4:D5 give A1:D5. An empty list throws from get(0).
     */
    public final CellInfo unionOf(ArrayList<CellInfo> otherRanges) {
        int existingColumnStart = otherRanges.get(0).startColIndex;
        int existingRowStart = otherRanges.get(0).startRow;
        int existingColumnEnd = otherRanges.get(0).endColIndex;
        int existingRowEnd = otherRanges.get(0).endRow;

        for(int i = 1; i < otherRanges.size(); ++i) {
            existingColumnStart = Math.min(existingColumnStart, otherRanges.get(i).startColIndex);
            existingRowStart = Math.min(existingRowStart, otherRanges.get(i).startRow);
            existingColumnEnd = Math.max(existingColumnEnd, otherRanges.get(i).endColIndex);
            existingRowEnd = Math.max(existingRowEnd, otherRanges.get(i).endRow);
        }

        return new CellInfo(otherRanges.get(0).sheet, false, false, CellInfoCache.instance.columnLabel(existingColumnStart), existingRowStart, false, false, CellInfoCache.instance.columnLabel(existingColumnEnd), existingRowEnd);
    }

    /**
     * When DocxXmlUtils.containsAnyChar reports one of reservedChars, the name is wrapped in
     * single quotes and each inner quote is doubled, so it's becomes 'it''s'; otherwise it is
     * appended as is.
     */
    public final void appendQuoted(StringBuilder builder, String cellName) {
        boolean quoteNeeded = DocxXmlUtils.containsAnyChar(cellName, this.reservedChars);
        if (quoteNeeded) {
            builder.append('\'').append(cellName.replace("'", "''")).append('\'');
        } else {
            builder.append(cellName);
        }

    }

    /**
     * Returns the text instead of appending it, using the same quoting rule as appendQuoted.
     */
    public final String quoteIfNeeded(String cellName) {
        boolean quoteNeeded = DocxXmlUtils.containsAnyChar(cellName, this.reservedChars);
        return quoteNeeded ? "'" + cellName.replace("'", "''") + "'" : cellName;
    }

    /**
     * Characters that force quoting, among them the space, !, $ and the quote mark itself.
     */
    private final Set<Object> reservedChars = (Set) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapCharArray(new char[]{' ', '{', '}', '(', ')', '!', '\'', '$', '-'}));
}
