/*
 * Models a rectangular block of spreadsheet cells on one TemplateDocument, with an absolute ($)
 * flag for each end's row and column and special whole-column and whole-row forms. Parsers split
 * text at ':' and '!' and hand each end to RefPart; the constructor turns column letters into
 * zero-based indices. The append methods turn those numbers back into A1 text, optionally moving
 * the relative rows or columns. Ranges can be compared, tested for containment or overlap, merged,
 * and moved or grown in place, with bounds held at row 1048576 and column index 16383. Static
 * state shared by all instances: a column-label table, a quoted-name cache and a small string
 * table that is unpacked at class load and decoded one entry at a time on first use.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Row and column bounds are mutable, so values that depend on them, such as hashCode, change after
 * shiftRows, shiftColumns or the expand methods.
 */
final class CellRange
{
  /**
   * Packed string table with 10 slots, filled by the first static block; each slot is read only
   * through decodeString.
   */
  private static final String[] encodedStrings;
  /**
   * Lazily filled cache parallel to encodedStrings; a null slot means that entry has not been
   * decoded yet.
   */
  private static final String[] decodedStrings;

  // the string table is stored as two masked, length-prefixed chunk lists
  static
  {
    String[] strings = new String[10];
    // unpackStrings returns the next free slot, so the second chunk list is written directly after
    // the first.
    int count = unpackStrings("", 3, strings, 0);
    unpackStrings("", 7, strings, count);
    encodedStrings = strings;
    decodedStrings = new String[10];
  }

  /**
   * Sheets are compared by identity (==) in sameAs, intersects and the other relation tests.
   */
  public final TemplateDocument sheet;
  /**
   * wholeColumns means a form such as A:C that spans every row; wholeRows means a form such as 3:5
   * that spans every column.
   */
  public final boolean wholeColumns, wholeRows;
  public final boolean startColumnAbsolute, startRowAbsolute;
  public final boolean endColumnAbsolute, endRowAbsolute;
  /**
   * Column names are kept next to the indices because the append methods write the stored name,
   * not a label rebuilt from the index.
   */
  String startColumnName;
  public int startRow;
  String endColumnName;
  public int endRow;
  /**
   * Zero-based column indices: A is 0, Z is 25, AA is 26, XFD is 16383.
   */
  public int startColumn, endColumn;

  /**
   * Bounds are inclusive, so a single cell gives 1; for example B2:D2 gives 3 - 1 + 1 = 3.
   */
  public final int columnCount()
  {
    return endColumn - startColumn + 1;
  }

  public final int rowCount()
  {
    return endRow - startRow + 1;
  }

  /**
   * Builds an ordinary range with no whole-column or whole-row form and with every $ flag false.
   */
  public CellRange(TemplateDocument sheet, String startColumnName, int startRow, String endColumnName, int endRow)
  { this( sheet,
      false, false,
      false, false, startColumnName, startRow,
      false, false, endColumnName, endRow); }

  /**
   * A start part with row -1 (no digits) marks whole columns, and one with column -1 marks whole
   * rows; only the start part sets these flags.
   */
  private CellRange(TemplateDocument sheet, RefPart start, RefPart end)
  { this( sheet,
      start.row == -1, start.column == -1,
      start.absoluteColumn, start.absoluteRow, start.columnName(), start.row,
      end.absoluteColumn, end.absoluteRow, end.columnName(), end.row); }

  /**
   * Main constructor; every other constructor and factory ends up here, so this is the one place
   * where names are turned into indices.
   */
  public CellRange( TemplateDocument sheet,
                    boolean wholeColumns, boolean wholeRows,
                    boolean startColumnAbsolute, boolean startRowAbsolute,
                    String startColumnName, int startRow,
                    boolean endColumnAbsolute, boolean endRowAbsolute,
                    String endColumnName, int endRow)
  {
    this.sheet = sheet;
    this.wholeColumns = wholeColumns;
    this.wholeRows = wholeRows;
    this.startColumnAbsolute = startColumnAbsolute;
    this.startRowAbsolute = startRowAbsolute;
    this.startColumnName = startColumnName;

    // Whole-column ranges ignore the given rows and span 0 to 1048576.
    this.startRow = wholeColumns ? 0 : startRow;

    this.endColumnAbsolute = endColumnAbsolute;
    this.endRowAbsolute = endRowAbsolute;
    this.endColumnName = endColumnName;

    this.endRow = wholeColumns ? 1048576 : endRow;

    // Whole-row ranges ignore the column names for the indices (0 to 16383), but the names are
    // still stored as given.
    this.startColumn = wholeRows ? 0 : columnIndexOf(startColumnName);
    this.endColumn = wholeRows ? 16383 : columnIndexOf(endColumnName);
  }

  /**
   * Equal ranges have equal bounds, so they get the same hash. Example: A1:B2 gives 0 ^ 1 ^ 1 ^ 2
   * = 2.
   */
  @Override
  public final int hashCode()
  { return startColumn ^ endColumn ^ startRow ^ endRow; }

  /**
   * Equality goes through sameAs, so the $ flags and the stored column names do not affect it.
   */
  @Override
  public final boolean equals(Object object)
  { return (object instanceof CellRange) && ((CellRange)object).sameAs(this); }

  /**
   * Returns a new range and leaves this one unchanged; the $ flags are copied, but absolute rows
   * are moved as well.
   */
  public final CellRange offsetRows(int offset)
  {
    return new CellRange( sheet,
        wholeColumns, wholeRows,
        startColumnAbsolute, startRowAbsolute, startColumnName, startRow + offset,
        endColumnAbsolute, endRowAbsolute, endColumnName, endRow + offset);
  }

  /**
   * New column names come from columnLabel on the moved indices, so an offset that leaves 0..16383
   * gets whatever columnLabel returns for that index.
   */
  public final CellRange offsetColumns(int offset)
  {
    return new CellRange( sheet,
        wholeColumns, wholeRows,
        startColumnAbsolute, startRowAbsolute, columnLabel(startColumn + offset), startRow,
        endColumnAbsolute, endRowAbsolute, columnLabel(endColumn + offset), endRow);
  }

  /**
   * Reads plain A1 text with no sheet prefix. A single reference such as B3 becomes a one-cell
   * range whose two ends share the same RefPart.
   */
  static CellRange parseRange(TemplateDocument sheet, String input)
  {
    int i = input.indexOf(':');
    if (i == -1) {
      RefPart p = new RefPart(input, 0, input.length(), true);
      return new CellRange(sheet, p, p);
    }
    // More than one ':' is rejected with an exception whose message ends with the input text.
    if ( input.lastIndexOf(':') != i )
      throw new IllegalArgumentException(decodeString( 540, 22691) + String.valueOf(input));
    RefPart part1 = new RefPart(input, 0, i, true);
    RefPart part2 = new RefPart(input, i + 1, input.length(), true);
    return new CellRange(sheet, part1, part2);
  }

  /**
   * Lenient counterpart of parseRange: malformed input returns null instead of throwing, and a
   * leading sheet name is resolved through sheetResolver.
   */
  static CellRange parseQualifiedRange(
      Function<String, TemplateDocument> sheetResolver, TemplateDocument defaultSheet, String input)
  {
    int end = input.indexOf(':');
    int start = 0;
    // The colon count is checked over the whole input, sheet prefix included.
    if (end != -1 && end != input.lastIndexOf(':'))
      return null;

    end = end == -1 ? input.length() : end;

    // The last '!' separates the sheet name from the cell part, so an earlier '!' stays part of
    // the name.
    int exclamationMarkPosition = input.lastIndexOf('!');
    TemplateDocument sheet = defaultSheet;
    if (exclamationMarkPosition != -1) {
      start = exclamationMarkPosition + 1;
      // A quoted name loses its first character and the character before '!'. Example: for 'My
      // Sheet'!A1:B2 the '!' is at 10, giving substring(1, 9) = My Sheet; the cells are then read
      // from 11 to the colon at 13 (A1) and from 14 to the end (B2).
      String sheetName = (exclamationMarkPosition > 2 && input.charAt(0) == '\'')
          ? input.substring(1, exclamationMarkPosition - 1)
          : input.substring(0, exclamationMarkPosition);
      // An empty prefix such as !A1 keeps the default sheet; otherwise the resolver's result is
      // used as is.
      sheet = sheetName.isEmpty() ? defaultSheet : sheetResolver.apply(sheetName);
    }
    RefPart part1 = new RefPart(input, start, end, false);
    if (!part1.valid)
      return null;
    // end equals the length only when there was no colon, so the single reference is both corners.
    if (end == input.length())
      return new CellRange(sheet, part1, part1);

    RefPart part2 = new RefPart(input, end + 1, input.length(), false);
    if (!part2.valid)
      return null;
    return new CellRange(sheet, part1, part2);
  }

  /**
   * Skips everything up to and including the last '!' without resolving it, and attaches the given
   * sheet. With no '!', bang is -1, so reading starts at 0.
   */
  public static CellRange parseSheetPrefixed(TemplateDocument sheet, String input)
  {
    int bang = input.lastIndexOf('!');
    // The colon is searched only after the sheet prefix, so a ':' inside the sheet name does not
    // split the range.
    int i = input.indexOf(':', bang + 1);
    if (i == -1) {
      RefPart p = new RefPart(input, bang + 1, input.length(), true);
      return new CellRange(sheet, p, p);
    }
    RefPart part1 = new RefPart(input, bang + 1, i, true);
    RefPart part2 = new RefPart(input, i + 1, input.length(), true);
    return new CellRange(sheet, part1, part2);
  }

  /**
   * Returns the index of the comma that ends the argument starting at start, or the formula length
   * if there is none. A segment that begins with a quote is scanned past its closing quote first,
   * so commas inside the quoted part are skipped.
   */
  public static int findSegmentEnd(int start, String formula)
  {
    int end = formula.indexOf(',', start);
    if (end == -1)
      return formula.length();
    // indexOf searches forward and lastIndexOf backward from start, so the two agree only when
    // start itself is a comma. In that case, or when the segment is unquoted, the first comma is
    // the answer.
    if (end == formula.lastIndexOf(',', start) || formula.charAt(start) != '\'')
      return end;
    // skip to the closing quote, ignoring quotes preceded by a backslash or another quote
    int i = start + 1;
    // Example: for 'a,b'!A1,C3 from 0, the scan stops on the quote at 4, and the next comma at 8
    // is returned instead of the one at 2.
    while (i < formula.length()
        && (formula.charAt(i) != '\'' || formula.charAt(i - 1) == '\\' || formula.charAt(i - 1) == '\''))
      ++i;
    end = formula.indexOf(',', i);
    return end == -1 ? formula.length() : end;
  }

  /**
   * Returns the smallest ordinary range that covers every range in the list, on the first range's
   * sheet, with all $ flags false. The list must not be empty. Example: A1:B2 and C5:D9 give
   * columns 0..3 and rows 1..9, that is A1:D9.
   */
  public static CellRange unionOf(List<CellRange> ranges, boolean includeWholeColumns)
  {
    CellRange first = ranges.get(0);
    final TemplateDocument s = first.sheet;
    int minColumn = first.startColumn;
    int minRow = first.startRow;
    int maxColumn = minColumn;
    int maxRow = minRow;
    // The first range is visited again here, so its end bounds are counted even though the maxima
    // start from its start bounds.
    for (int i = ranges.size() - 1; i >= 0; --i) {
      CellRange range = ranges.get(i);
      if (range.startColumn < minColumn)
        minColumn = range.startColumn;
      if (range.startRow < minRow)
        minRow = range.startRow;
      if (range.endColumn > maxColumn)
        maxColumn = range.endColumn;
      // When includeWholeColumns is false, the 1048576 end row of a whole-column range is left out
      // so it does not stretch the union to the bottom of the sheet.
      if (range.endRow > maxRow && (includeWholeColumns || !range.wholeColumns))
        maxRow = range.endRow;
    }
    // The bounds are turned back into names only so that the constructor can parse them again into
    // the same indices.
    return new CellRange(s,
        false, false,
        false, false, columnLabel(minColumn), minRow,
        false, false, columnLabel(maxColumn), maxRow);
  }

  /**
   * Widens this range's columns to cover the given ranges and then, repeatedly, any range in this
   * sheet's group that starts below this range's end row and shares its columns; the rows stay
   * this range's own. This range is appended to others, so the caller's list changes.
   */
  public final CellRange mergeOverlapping(ArrayList<CellRange> others, RangeContext context)
  {
    // Nothing to merge: returns this instance unchanged, unless the context excludes its sheet.
    if (others.isEmpty() && !context.isExcluded(sheet))
      return this;
    others.add(this);
    int minColumn = others.get(0).startColumn;
    int maxColumn = others.get(0).endColumn;
    // Starts from the first element and then visits every element, including this range, which was
    // just added.
    for (int i = others.size() - 1; i >= 0; --i) {
      CellRange otherRange = others.get(i);
      minColumn = Math.min(minColumn, otherRange.startColumn);
      maxColumn = Math.max(maxColumn, otherRange.endColumn);
    }
    RangeGroup group;
    int maxRow = endRow;
    int startColumn = minColumn;
    int endColumn = maxColumn;
    // The locals startColumn and endColumn shadow the fields; from here on they hold the growing
    // column span.
    if (null != (group = context.groups.get(sheet))) {
      boolean anyChange = true;
      // Repeats until a pass widens nothing, because widening can make a range that was skipped
      // earlier overlap. Example: B5:C6 with C8:D9 and D10:E12 below it grows to B..D and then to
      // B..E.
      while (anyChange) {
        anyChange = false;
        for (int i = 0; i < group.ranges.size(); ++i) {
          CellRange otherRange = group.ranges.get(i).range;
          // ranges below this one that share columns widen the column span
          if (otherRange.startRow > maxRow
              && otherRange.startColumn <= endColumn
              && otherRange.endColumn >= startColumn) {
            // Assigns inside the comparison, so the left side is the old value and the right side
            // the new one; the result is true only if the span really grew.
            boolean newColumnRange = startColumn != (startColumn = Math.min(startColumn, otherRange.startColumn));
            newColumnRange |= endColumn != (endColumn = Math.max(endColumn, otherRange.endColumn));
            anyChange |= newColumnRange;
          }
        }
      }
    }
    final TemplateDocument s = sheet;
    // The five-argument constructor is used, so the result has no $ flags and no whole-column or
    // whole-row form.
    return new CellRange(s,
        columnLabel(startColumn), startRow,
        columnLabel(endColumn), endRow);
  }

  /**
   * Writes A1 text with every relative row moved by rowOffset; columns and absolute rows are
   * written as stored. Example: B3:$C$7 with offset 2 becomes B5:$C$7. A whole-column range has no
   * rows to move and is written unchanged.
   */
  public final void appendShifted(int rowOffset, StringBuilder acc)
  {
    if (wholeColumns) {
      appendTo(acc);
    } else {
      if (startColumnAbsolute)
        acc.append('$');
      acc.append(startColumnName);
      // A single cell with matching $ flags is written without ':', in the same way appendTo
      // writes it.
      if (startColumn == endColumn && startRow == endRow && startColumnAbsolute == endColumnAbsolute && startRowAbsolute == endRowAbsolute && !wholeRows) {
        if (startRowAbsolute)
          acc.append('$').append(startRow);
        else
          acc.append(startRow + rowOffset);
      } else {
        if (startRowAbsolute) {
          acc.append('$');
          acc.append(startRow);
        } else {
          acc.append(startRow + rowOffset);
        }
        acc.append(':');
        if (endColumnAbsolute)
          acc.append('$');
        acc.append(endColumnName);
        if (endRowAbsolute) {
          acc.append('$');
          acc.append(endRow);
        } else {
          acc.append(endRow + rowOffset);
        }
      }
    }
  }

  /**
   * Column counterpart of appendShifted: relative column indices are moved by columnOffset and
   * turned back into labels, while rows are written as stored. Example: A1:B2 with offset 2
   * becomes C1:D2. Whole-row ranges have no columns and are written unchanged.
   */
  public final void appendShiftedAlt(int columnOffset, StringBuilder acc)
  {
    if (wholeRows) {
      appendTo(acc);
    } else {
      if (startColumnAbsolute)
        acc.append('$');
      // Absolute columns keep their index; only relative ones are moved.
      acc.append(columnLabel(startColumnAbsolute ? startColumn : startColumn + columnOffset));

      if (wholeColumns) {
        acc.append(':');
        if (endColumnAbsolute)
          acc.append('$');
        acc.append(columnLabel(endColumnAbsolute ? endColumn : endColumn + columnOffset));
      } else {
        if (startRowAbsolute)
          acc.append('$');
        acc.append(startRow);
        // The ':' and end part are left out only for a single cell with matching $ flags on both
        // ends.
        if (startColumn != endColumn || startRow != endRow || startColumnAbsolute != endColumnAbsolute || startRowAbsolute != endRowAbsolute) {
          acc.append(':');
          if (endColumnAbsolute)
            acc.append('$');
          acc.append(columnLabel(endColumnAbsolute ? endColumn : endColumn + columnOffset));
          if (endRowAbsolute)
            acc.append('$');
          acc.append(endRow);
        }
      }
    }
  }

  /**
   * Writes the stored form without any shift: A:C for whole columns, 1:3 for whole rows, otherwise
   * A1 or A1:B2 with $ before each absolute part. toString and both append methods fall back to
   * it.
   */
  public final void appendTo(StringBuilder acc)
  {
    if (wholeColumns) {
      if (startColumnAbsolute)
        acc.append('$');
      acc.append(startColumnName);
      acc.append(':');
      if (endColumnAbsolute)
        acc.append('$');
      acc.append(endColumnName);
    } else if (wholeRows) {
      if (startRowAbsolute)
        acc.append('$');
      acc.append(startRow);
      acc.append(':');
      if (endRowAbsolute)
        acc.append('$');
      acc.append(endRow);
    } else {
      if (startColumnAbsolute)
        acc.append('$');
      acc.append(startColumnName);
      if (startRowAbsolute)
        acc.append('$');
      acc.append(startRow);
      // A one-cell range written as B2 and the form B2:$B$2 differ only in their flags, so the
      // flags are compared as well as the bounds.
      if (startColumn != endColumn || startRow != endRow || startColumnAbsolute != endColumnAbsolute || startRowAbsolute != endRowAbsolute) {
        acc.append(':');
        if (endColumnAbsolute)
          acc.append('$');
        acc.append(endColumnName);
        if (endRowAbsolute)
          acc.append('$');
        acc.append(endRow);
      }
    }
  }

  /**
   * Shared by all threads; two threads may quote the same name at once, and since both compute the
   * same value the later put simply replaces it.
   */
  private static final ConcurrentHashMap<String, String> quotedNameCache = new ConcurrentHashMap<>();

  /**
   * Returns the sheet name in the form it must take inside a reference: either unchanged or in a
   * quoted form ending with a single quote. Each result is cached for every later call with the
   * same name.
   */
  public static String quoteName(String name)
  {
    String ref = quotedNameCache.get(name);
    if (ref == null) {
      RefPart part = new RefPart(name, 0, name.length(), false);
      // A name that would itself read as a cell reference, or that starts with neither a letter
      // nor '_', must be quoted.
      boolean requiresQuote = (part.valid && part.row > 0)
          || (name.length() > 0 && !Character.isLetter(name.charAt(0)) && name.charAt(0) != '_');
      // Each character is checked on its own against the three patterns and for ISO control
      // characters; the loop stops at the first character that needs quoting.
      for (int i = 0; !requiresQuote && i < name.length(); ++i) {
        String s = Character.toString(name.charAt(i));
        requiresQuote |= escapableCharPattern.matcher(s).matches()
            || Character.isISOControl(name.charAt(i))
            || unsafeCharPattern.matcher(s).matches()
            || (name.charAt(i) != '.' && name.charAt(i) != '_' && nameCharPattern.matcher(s).matches());
      }
      // The quoted form is built with a replacement taken from the decoded string table.
      ref = requiresQuote
          ? ("" + name.replace("", decodeString( 536, -24032)) + '\'')
          : name;
      quotedNameCache.put(name, ref);
    }
    return ref;
  }

  /**
   * Writes the range using separators taken from the decoded string table around the stored column
   * names and rows; for a single cell the end part is left out. Unlike appendTo, the $ flags are
   * not written.
   */
  public final void appendR1C1(StringBuilder acc)
  {
    acc.append( decodeString( 538, -31611));
    if (wholeColumns) {
      acc.append(startColumnName)
          .append(decodeString( 539, -26592))
          .append(endColumnName);
    } else if (wholeRows) {
      acc.append(startRow)
          .append( decodeString( 537, 5145))
          .append(endRow);
    } else {
      acc.append(startColumnName)
          .append('$').append(startRow);
      if (startColumn != endColumn || startRow != endRow)
        acc.append( decodeString( 537, 5145))
            .append(endColumnName).append('$').append(endRow);
    }
  }

  /**
   * Same text as appendTo, for example $A$1:B2.
   */
  @Override
  public final String toString()
  {
    StringBuilder acc = new StringBuilder();
    appendTo(acc);
    return acc.toString();
  }

  /**
   * Grows the range in place by moving its end corner down and right; the start stays put. A zero
   * count is skipped. Only the upper limits are applied: end row 1048576 and end column 16383.
   * Whole-column ranges never change rows, and whole-row ranges never change columns.
   */
  public final void expandBy(int rows, int columns)
  {
    // With rows 0 the end row is left alone, and with columns 0 the end column name is not
    // rebuilt.
    if (!wholeColumns && rows != 0) {
      endRow += rows;
      if (endRow > 1048576) {
        endRow = 1048576;
      }
    }
    if (!wholeRows && columns != 0) {
      endColumn += columns;
      if (endColumn >= 16384) {
        endColumn = 16383;
      }
      endColumnName = columnLabel(endColumn);
    }
  }

  /**
   * Same as expandBy, except that zero counts are not skipped, so the end column name is always
   * rebuilt from the index for ranges that are not whole rows.
   */
  public final void expandByLimit(int rows, int columns)
  {
    if (!wholeColumns) {
      endRow += rows;
      if (endRow > 1048576) {
        endRow = 1048576;
      }
    }
    if (!wholeRows) {
      endColumn += columns;
      if (endColumn >= 16384) {
        endColumn = 16383;
      }
      endColumnName = columnLabel(endColumn);
    }
  }

  /**
   * Moves both rows in place by delta, applying only the upper limit of 1048576; column names are
   * not touched. Whole-column ranges already span every row and are left alone.
   */
  public final void shiftRows(int delta)
  {
    if (wholeColumns)
      return;
    startRow += delta;
    if (startRow > 1048576) {
      startRow = 1048576;
    }
    endRow += delta;
    if (endRow > 1048576) {
      endRow = 1048576;
    }
  }

  /**
   * Moves both column indices in place and rebuilds both names from them. Only the end column is
   * held at 16383; the start index is not limited.
   */
  public final void shiftColumns(int delta)
  {
    if (wholeRows)
      return;
    startColumn += delta;
    endColumn += delta;
    if (endColumn >= 16384) {
      endColumn = 16383;
    }
    startColumnName = columnLabel(startColumn);
    endColumnName = columnLabel(endColumn);
  }

  /**
   * Inclusive test on row and column only; the cell's sheet is not checked.
   */
  public final boolean containsCell(Reference cell)
  {
    if (cell.row < startRow)
      return false;
    if (cell.row > endRow)
      return false;
    if (cell.column < startColumn)
      return false;
    if (cell.column > endColumn)
      return false;
    return true;
  }

  /**
   * Treats the tag's owner row as the row and the tag's position as the column; the bounds are
   * inclusive, as in containsCell.
   */
  public final boolean containsRef(TemplateTag tag)
  {
    if (tag.owner.row < startRow)
      return false;
    if (tag.owner.row > endRow)
      return false;
    if (tag.position < startColumn)
      return false;
    if (tag.position > endColumn)
      return false;
    return true;
  }

  /**
   * Checks the reverse of what the name suggests: true when this range lies entirely inside the
   * given one on the same sheet. Example: B2:C3 against A1:D4 is true, and A1:D4 against B2:C3 is
   * false.
   */
  public final boolean containsRange(CellRange range)
  {
    if (sheet != range.sheet)
      return false;
    if (endRow > range.endRow)
      return false;
    if (startRow < range.startRow)
      return false;
    if (startColumn < range.startColumn)
      return false;
    if (endColumn > range.endColumn)
      return false;
    return true;
  }

  /**
   * True when the two rectangles share at least one cell. Shared edges count, so A1:B2 and B2:C3
   * intersect.
   */
  public final boolean intersects(CellRange range)
  {
    if (sheet != range.sheet)
      return false;
    if (endRow < range.startRow)
      return false;
    if (startRow > range.endRow)
      return false;
    if (startColumn > range.endColumn)
      return false;
    if (endColumn < range.startColumn)
      return false;
    return true;
  }

  /**
   * True when the row intervals share at least one row on the same sheet; columns are ignored.
   */
  public final boolean overlapsRows(CellRange range)
  {
    if (sheet != range.sheet)
      return false;
    if (endRow >= range.startRow && startRow <= range.endRow)
      return true;
    if (range.endRow >= startRow && range.startRow <= endRow)
      return true;
    return false;
  }

  /**
   * True when this range starts strictly below the other's end row and shares at least one column
   * with it. Example: A5:B6 is below A1:C4, while D5:E6 is not.
   */
  public final boolean isBelow(CellRange range)
  {
    if (sheet != range.sheet)
      return false;
    if (startRow <= range.endRow)
      return false;
    if (startColumn > range.endColumn)
      return false;
    if (endColumn < range.startColumn)
      return false;
    return true;
  }

  /**
   * Mirrors isBelow: this range must start in a column past the other's end column and share at
   * least one row with it.
   */
  public final boolean isRightOf(CellRange range)
  {
    if (sheet != range.sheet)
      return false;
    if (startColumn <= range.endColumn)
      return false;
    if (startRow > range.endRow)
      return false;
    if (endRow < range.startRow)
      return false;
    return true;
  }

  /**
   * Compares the sheet, both whole flags and the four bounds; the $ flags and stored column names
   * are ignored.
   */
  public final boolean sameAs(CellRange range)
  {
    if (sheet != range.sheet)
      return false;
    if (wholeColumns != range.wholeColumns)
      return false;
    if (wholeRows != range.wholeRows)
      return false;
    if (startRow != range.startRow)
      return false;
    if (endRow != range.endRow)
      return false;
    if (startColumn != range.startColumn)
      return false;
    if (endColumn != range.endColumn)
      return false;
    return true;
  }

  /**
   * Built during class initialisation, after the string-table block at the top, because
   * decodeString reads the table that block fills.
   */
  private static final Pattern nameCharPattern = Pattern.compile(
      decodeString( 532, -28105)),
      unsafeCharPattern = Pattern.compile(decodeString( 533, -6398)),
      escapableCharPattern = Pattern.compile(
          decodeString( 542, -24686));

  /**
   * Shared result for the one special name matched below; it is a fixed row and column of -1 and
   * is never changed.
   */
  private static Reference invalidRef = new Reference(-1, -1);

  /**
   * Fast path for plain uppercase references with up to three column letters and no $; it does no
   * validation. The name needs at least two characters. The number of letters is passed to
   * NodeIds.parseRowNumber for the row, and the column uses the same formulas as
   * parseColumnLetters.
   */
  public static Reference parseCellRef(String name)
  {
    if (decodeString( 543, 26906).equals(name))
      return invalidRef;
    // The letter count is found by checking the second and third characters: A to Z means one more
    // letter.
    char secondChar = name.charAt(1);
    if (secondChar >= 'A' && secondChar <= 'Z')
      if (name.length() > 2) {
        char thirdChar = name.charAt(2);
        // Three letters: AAA gives 676 + 26 + 0 = 702, the first index after the two-letter
        // columns.
        if (thirdChar >= 'A' && thirdChar <= 'Z')
          return new Reference(
              NodeIds.parseRowNumber(3, name),
              26 * 26 * (name.charAt(0) - 64)
                  + 26 * (secondChar - 64) + (thirdChar - 65));
        else
          return new Reference(
              NodeIds.parseRowNumber(2, name),
              26 * (name.charAt(0) - 64) + (secondChar - 65));
      } else {
        return new Reference(NodeIds.parseRowNumber(2, name),
            26 * (name.charAt(0) - 64) + (secondChar - 65));
      }
    else
      return new Reference(NodeIds.parseRowNumber(1, name),
          name.charAt(0) - 65);
  }

  /**
   * Validating counterpart of parseCellRef: accepts anything RefPart accepts and returns null for
   * anything else.
   */
  public static Reference parseCellOrNull(String cellRef)
  {
    RefPart p = new RefPart(cellRef, 0, cellRef.length(), false);
    return !p.valid ? null : new Reference(p.row, p.column);
  }

  // one label for every one, two and three letter column name
  private static final String[] columnLabels = new String[18278];

  /**
   * Expects an uppercase name of one to three letters.
   */
  private static int columnIndexOf(String columnName)
  {
    return parseColumnLetters(columnName, columnName.length());
  }

  /**
   * Letters count as A=1 to Z=26 except the last, which counts from 0, so the result is
   * zero-based. Examples: A gives 0, AA gives 26 * 1 + 0 = 26, ZZ gives 26 * 26 + 25 = 701, XFD
   * gives 676 * 24 + 26 * 6 + 3 = 16383. Any length other than 2 or 3 is read as one letter.
   */
  public static int parseColumnLetters(String input, int length)
  {
    return length == 2
        ? 26 * (input.charAt(0) - 64) + (input.charAt(1) - 65)
        : length == 3
        ? 26 * 26 * (input.charAt(0) - 64)
            + 26 * (input.charAt(1) - 64) + (input.charAt(2) - 65)
        : input.charAt(0) - 65;
  }

  /**
   * Reverse of parseColumnLetters, using the table built below. Indices of 16384 and above return
   * an entry from the decoded string table; negative indices throw ArrayIndexOutOfBoundsException.
   */
  public static String columnLabel(int column)
  {
    if (column >= 16384)
      return decodeString( 541, 20653);

    return columnLabels[column];
  }

  /**
   * Fills columnLabels in index order: 26 single letters (0 to 25), then 676 pairs (26 to 701),
   * then 17576 triples (702 to 18277), which matches parseColumnLetters exactly. This block runs
   * after the array field above because static initialisers run in the order they appear in the
   * source.
   */
  static
  {
    char startChar;
    char endChar;
    int i = 0;
    for (startChar = 'A',
        endChar = 'Z'; startChar <= endChar; columnLabels[i++] = Character.toString(startChar++)) ;
    for (startChar = 'A',
        endChar = 'Z'; startChar <= endChar; ++startChar) {
      for (char startChar2 = 'A',
          endChar2 = 'Z'; startChar2 <= endChar2; columnLabels[i++] = new String(new char[]{startChar, startChar2++})) ;
    }
    for (startChar = 'A',
        endChar = 'Z'; startChar <= endChar; ++startChar) {
      for (char startChar2 = 'A',
          endChar2 = 'Z'; startChar2 <= endChar2; ++startChar2) {
        for (char startChar3 = 'A',
            endChar3 = 'Z'; startChar3 <= endChar3; columnLabels[i++] = new String(new char[]{startChar, startChar2, startChar3++})) ;
      }
    }
  }

  /**
   * Splits packed into chunks, unmasks each chunk and stores it as an interned string in target
   * starting at count; returns the next free slot. The first chunk's length is given by the
   * caller, and each later chunk's length is the character just before it.
   */
  private static int unpackStrings(String packed, int firstLength, String[] target, int count)
  {
    int position = 0;
    int length = firstLength;
    while (true) {
      char[] characters = packed.substring(position, position + length).toCharArray();
      int i = 0;
      do {
        int mask;
        // The mask cycles every 7 characters and restarts at index 0 in each chunk.
        switch (i % 7) {
          case 0:
            mask = 51;
            break;
          case 1:
            mask = 49;
            break;
          case 2:
            mask = 100;
            break;
          case 3:
            mask = 4;
            break;
          case 4:
            mask = 54;
            break;
          case 5:
            mask = 78;
            break;
          default:
            mask = 5;
            break;
        }
        characters[i] = (char) (characters[i] ^ mask);
      } while (++i < characters.length);
      // Each chunk moves both the slot index and the read position forward, so chunks fill
      // consecutive slots.
      target[count++] = new String(characters).intern();
      position += length;
      if (position >= packed.length())
        return count;
      // each following chunk is prefixed by its length
      length = packed.charAt(position++);
    }
  }

  /**
   * Returns the table entry selected by key, decoding it on first use and caching it in
   * decodedStrings. hash supplies the two starting key bytes. There is no locking, but concurrent
   * first calls produce the same interned string.
   */
  private static String decodeString(int key, int hash)
  {
    // Turns the call-site key into a slot index; for example 540 ^ 541 = 1 and 541 ^ 541 = 0, and
    // the keys used in this class map into slots 0 to 9.
    key = (key ^ 541) & 0xFFFF;
    if (decodedStrings[key] == null) {
      char[] characters = encodedStrings[key].toCharArray();
      // keyA is the low byte of hash and is used for even positions; keyB is the second byte and
      // is used for odd positions.
      int keyA = hash & 0xFF;
      int keyB = (hash & 0xFFFF) >>> 8;
      int c = 0;
      // The low byte of the first encoded character selects a value from this table, which is then
      // subtracted from both key bytes.
      switch (characters[c] & 0xFF) {
        case (0):
          c = 125;
          break;
        case (1):
          c = 245;
          break;
        case (2):
          c = 129;
          break;
        case (3):
          c = 175;
          break;
        case (4):
          c = 226;
          break;
        case (5):
          c = 19;
          break;
        case (6):
          c = 59;
          break;
        case (7):
          c = 80;
          break;
        case (8):
          c = 62;
          break;
        case (9):
          c = 162;
          break;
        case (10):
          c = 198;
          break;
        case (11):
          c = 225;
          break;
        case (12):
          c = 179;
          break;
        case (13):
          c = 181;
          break;
        case (14):
          c = 121;
          break;
        case (15):
          c = 82;
          break;
        case (16):
          c = 22;
          break;
        case (17):
          c = 201;
          break;
        case (18):
          c = 222;
          break;
        case (19):
          c = 51;
          break;
        case (20):
          c = 137;
          break;
        case (21):
          c = 107;
          break;
        case (22):
          c = 72;
          break;
        case (23):
          c = 104;
          break;
        case (24):
          c = 97;
          break;
        case (25):
          c = 25;
          break;
        case (26):
          c = 187;
          break;
        case (27):
          c = 5;
          break;
        case (28):
          c = 236;
          break;
        case (29):
          c = 145;
          break;
        case (30):
          c = 79;
          break;
        case (31):
          c = 92;
          break;
        case (32):
          c = 70;
          break;
        case (33):
          c = 188;
          break;
        case (34):
          c = 132;
          break;
        case (35):
          c = 110;
          break;
        case (36):
          c = 140;
          break;
        case (37):
          c = 54;
          break;
        case (38):
          c = 154;
          break;
        case (39):
          c = 127;
          break;
        case (40):
          c = 211;
          break;
        case (41):
          c = 86;
          break;
        case (42):
          c = 242;
          break;
        case (43):
          c = 43;
          break;
        case (44):
          c = 24;
          break;
        case (45):
          c = 253;
          break;
        case (46):
          c = 235;
          break;
        case (47):
          c = 138;
          break;
        case (48):
          c = 227;
          break;
        case (49):
          c = 241;
          break;
        case (50):
          c = 215;
          break;
        case (51):
          c = 16;
          break;
        case (52):
          c = 68;
          break;
        case (53):
          c = 231;
          break;
        case (54):
          c = 39;
          break;
        case (55):
          c = 174;
          break;
        case (56):
          c = 47;
          break;
        case (57):
          c = 74;
          break;
        case (58):
          c = 8;
          break;
        case (59):
          c = 144;
          break;
        case (60):
          c = 78;
          break;
        case (61):
          c = 244;
          break;
        case (62):
          c = 50;
          break;
        case (63):
          c = 131;
          break;
        case (64):
          c = 204;
          break;
        case (65):
          c = 76;
          break;
        case (66):
          c = 55;
          break;
        case (67):
          c = 29;
          break;
        case (68):
          c = 20;
          break;
        case (69):
          c = 156;
          break;
        case (70):
          c = 141;
          break;
        case (71):
          c = 112;
          break;
        case (72):
          c = 48;
          break;
        case (73):
          c = 106;
          break;
        case (74):
          c = 237;
          break;
        case (75):
          c = 146;
          break;
        case (76):
          c = 142;
          break;
        case (77):
          c = 15;
          break;
        case (78):
          c = 9;
          break;
        case (79):
          c = 170;
          break;
        case (80):
          c = 44;
          break;
        case (81):
          c = 165;
          break;
        case (82):
          c = 251;
          break;
        case (83):
          c = 7;
          break;
        case (84):
          c = 191;
          break;
        case (85):
          c = 136;
          break;
        case (86):
          c = 133;
          break;
        case (87):
          c = 247;
          break;
        case (88):
          c = 117;
          break;
        case (89):
          c = 151;
          break;
        case (90):
          c = 135;
          break;
        case (91):
          c = 100;
          break;
        case (92):
          c = 228;
          break;
        case (93):
          c = 111;
          break;
        case (94):
          c = 130;
          break;
        case (95):
          c = 34;
          break;
        case (96):
          c = 36;
          break;
        case (97):
          c = 195;
          break;
        case (98):
          c = 94;
          break;
        case (99):
          c = 30;
          break;
        case (100):
          c = 248;
          break;
        case (101):
          c = 149;
          break;
        case (102):
          c = 115;
          break;
        case (103):
          c = 126;
          break;
        case (104):
          c = 176;
          break;
        case (105):
          c = 218;
          break;
        case (106):
          c = 172;
          break;
        case (107):
          c = 230;
          break;
        case (108):
          c = 1;
          break;
        case (109):
          c = 240;
          break;
        case (110):
          c = 203;
          break;
        case (111):
          c = 84;
          break;
        case (112):
          c = 81;
          break;
        case (113):
          c = 38;
          break;
        case (114):
          c = 102;
          break;
        case (115):
          c = 21;
          break;
        case (116):
          c = 120;
          break;
        case (117):
          c = 164;
          break;
        case (118):
          c = 124;
          break;
        case (119):
          c = 134;
          break;
        case (120):
          c = 90;
          break;
        case (121):
          c = 53;
          break;
        case (122):
          c = 123;
          break;
        case (123):
          c = 93;
          break;
        case (124):
          c = 219;
          break;
        case (125):
          c = 95;
          break;
        case (126):
          c = 250;
          break;
        case (127):
          c = 252;
          break;
        case (128):
          c = 232;
          break;
        case (129):
          c = 206;
          break;
        case (130):
          c = 208;
          break;
        case (131):
          c = 158;
          break;
        case (132):
          c = 108;
          break;
        case (133):
          c = 167;
          break;
        case (134):
          c = 202;
          break;
        case (135):
          c = 69;
          break;
        case (136):
          c = 177;
          break;
        case (137):
          c = 101;
          break;
        case (138):
          c = 153;
          break;
        case (139):
          c = 73;
          break;
        case (140):
          c = 233;
          break;
        case (141):
          c = 221;
          break;
        case (142):
          c = 64;
          break;
        case (143):
          c = 163;
          break;
        case (144):
          c = 249;
          break;
        case (145):
          c = 182;
          break;
        case (146):
          c = 6;
          break;
        case (147):
          c = 58;
          break;
        case (148):
          c = 14;
          break;
        case (149):
          c = 18;
          break;
        case (150):
          c = 33;
          break;
        case (151):
          c = 96;
          break;
        case (152):
          c = 160;
          break;
        case (153):
          c = 189;
          break;
        case (154):
          c = 77;
          break;
        case (155):
          c = 17;
          break;
        case (156):
          c = 185;
          break;
        case (157):
          c = 152;
          break;
        case (158):
          c = 229;
          break;
        case (159):
          c = 243;
          break;
        case (160):
          c = 66;
          break;
        case (161):
          c = 197;
          break;
        case (162):
          c = 207;
          break;
        case (163):
          c = 173;
          break;
        case (164):
          c = 193;
          break;
        case (165):
          c = 220;
          break;
        case (166):
          c = 52;
          break;
        case (167):
          c = 12;
          break;
        case (168):
          c = 67;
          break;
        case (169):
          c = 83;
          break;
        case (170):
          c = 147;
          break;
        case (171):
          c = 56;
          break;
        case (172):
          c = 57;
          break;
        case (173):
          c = 31;
          break;
        case (174):
          c = 168;
          break;
        case (175):
          c = 61;
          break;
        case (176):
          c = 190;
          break;
        case (177):
          c = 157;
          break;
        case (178):
          c = 27;
          break;
        case (179):
          c = 205;
          break;
        case (180):
          c = 128;
          break;
        case (181):
          c = 46;
          break;
        case (182):
          c = 103;
          break;
        case (183):
          c = 71;
          break;
        case (184):
          c = 150;
          break;
        case (185):
          c = 13;
          break;
        case (186):
          c = 169;
          break;
        case (187):
          c = 2;
          break;
        case (188):
          c = 88;
          break;
        case (189):
          c = 87;
          break;
        case (190):
          c = 199;
          break;
        case (191):
          c = 192;
          break;
        case (192):
          c = 200;
          break;
        case (193):
          c = 114;
          break;
        case (194):
          c = 10;
          break;
        case (195):
          c = 234;
          break;
        case (196):
          c = 239;
          break;
        case (197):
          c = 122;
          break;
        case (198):
          c = 26;
          break;
        case (199):
          c = 99;
          break;
        case (200):
          c = 210;
          break;
        case (201):
          c = 143;
          break;
        case (202):
          c = 42;
          break;
        case (203):
          c = 91;
          break;
        case (204):
          c = 35;
          break;
        case (205):
          c = 166;
          break;
        case (206):
          c = 209;
          break;
        case (207):
          c = 63;
          break;
        case (208):
          c = 113;
          break;
        case (209):
          c = 246;
          break;
        case (210):
          c = 89;
          break;
        case (211):
          c = 194;
          break;
        case (212):
          c = 11;
          break;
        case (213):
          c = 224;
          break;
        case (214):
          c = 98;
          break;
        case (215):
          c = 4;
          break;
        case (216):
          c = 32;
          break;
        case (217):
          c = 40;
          break;
        case (218):
          c = 23;
          break;
        case (219):
          c = 216;
          break;
        case (220):
          c = 161;
          break;
        case (221):
          c = 183;
          break;
        case (222):
          c = 186;
          break;
        case (223):
          c = 238;
          break;
        case (224):
          c = 196;
          break;
        case (225):
          c = 109;
          break;
        case (226):
          c = 41;
          break;
        case (227):
          c = 217;
          break;
        case (228):
          c = 49;
          break;
        case (229):
          c = 212;
          break;
        case (230):
          c = 116;
          break;
        case (231):
          c = 214;
          break;
        case (232):
          c = 178;
          break;
        case (233):
          c = 37;
          break;
        case (234):
          c = 3;
          break;
        case (235):
          c = 184;
          break;
        case (236):
          c = 159;
          break;
        case (237):
          c = 139;
          break;
        case (238):
          c = 0;
          break;
        case (239):
          c = 85;
          break;
        case (240):
          c = 254;
          break;
        case (241):
          c = 75;
          break;
        case (242):
          c = 148;
          break;
        case (243):
          c = 28;
          break;
        case (244):
          c = 155;
          break;
        case (245):
          c = 223;
          break;
        case (246):
          c = 255;
          break;
        case (247):
          c = 180;
          break;
        case (248):
          c = 65;
          break;
        case (249):
          c = 105;
          break;
        case (250):
          c = 213;
          break;
        case (251):
          c = 171;
          break;
        case (252):
          c = 45;
          break;
        case (253):
          c = 119;
          break;
        case (254):
          c = 118;
          break;
        case (255):
          c = 60;
          break;
      }
      // Subtraction wraps within one byte because of the mask.
      keyA = ((keyA - c) & 0xFF);
      keyB = (((keyB - c) & 0xFF));
      // After each character is decoded, its key is rotated right by 3 within 8 bits and mixed
      // with the decoded character, so each character's key depends on the characters before it at
      // the same parity.
      for (int i = 0; i < characters.length; ++i) {
        if ((i % 2) == 0)
          keyA = (((keyA >>> 3) | (keyA << 5)) ^ (characters[i] = (char) (characters[i] ^ keyA))) & 0xFF;
        else
          keyB = (((keyB >>> 3) | (keyB << 5)) ^ (characters[i] = (char) (characters[i] ^ keyB))) & 0xFF;
      }
      // Interned so that each decoded entry is a single shared instance.
      decodedStrings[key] = new String(characters).intern();
    }
    return decodedStrings[key];
  }
}
