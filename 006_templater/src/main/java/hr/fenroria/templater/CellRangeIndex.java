/*
 * indexSheets parses each sheet's mergeCell elements into CellEntry records, grouped in one
 * SheetIndex per sheet part. Later calls move, grow, copy, create or delete those entries and
 * write each changed range back to the element's ref attribute. An entry can be linked to a
 * formula or to RepeatingRow sections that start at its top-left cell, so relocate can move them
 * along with the merge. count totals the entries over all sheets and lets most queries return
 * early.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/// Index of the merged cell ranges of each sheet.
/// Kept in sync while rows and columns move during template rendering.
final class CellRangeIndex {
  final HashMap<DocumentEntry,SheetIndex> sheetIndexes = new HashMap<>();
  /**
   * Filled with the mergeCells containers whose children were removed, copied or created; nothing
   * here takes elements out of it.
   */
  final HashSet<XmlElement> removedNodes = new HashSet<>();
  private final StringBuilder scratch = new StringBuilder();
  /**
   * Total entries over all sheets; zero makes hasCells, relocate, the finders and the attach
   * methods return at once.
   */
  int count = 0;

  public CellRangeIndex() {
  }

  public final boolean hasCells(DocumentEntry sheet) {
    if (count == 0) {
      return false;
    }
    SheetIndex sheetIndex = sheetIndexes.get(sheet);
    return sheetIndex != null && sheetIndex.cells.size() > 0;
  }

  public final void indexSheets(ArrayList<DocumentEntry> sheets) {
    for (DocumentEntry sheet: sheets) {
      XmlElement sheetRoot = sheet.getTree();
      ArrayList<XmlElement> mergeCells = sheetRoot.findDescendants(SpreadsheetTags.mergeCells);
      if (!mergeCells.isEmpty()) {
        SheetIndex sheetIndex = new SheetIndex();
        sheetIndexes.put(sheet, sheetIndex);
        // Only the first mergeCells element is read; sheets without one get no SheetIndex.
        ArrayList<XmlElement> children = mergeCells.get(0).getChildren();
        for (XmlElement mergeElem: children) {
          sheetIndex.cells.add(new CellEntry(mergeElem, sheet, scratch));
        }
        count += sheetIndex.cells.size();
      }
    }
  }

  public final void resizeRange(CellRange range, int minRow, int maxRow, int deltaRows) {
    SheetIndex sheetIndex = sheetIndexes.get(range.sheet);
    if (sheetIndex == null) {
      return;
    }
    // minRow is raised to range.startRow when it is lower. Only merges whose rows lie wholly
    // between minRow and maxRow and whose columns overlap range are resized.
    minRow = Math.max(range.startRow, minRow);
    for (CellEntry e: sheetIndex.cells) {
      CellRange r = e.range;
      if (r.startRow >= minRow && r.endRow <= maxRow &&
          r.startColumn <= range.endColumn && r.endColumn >= range.startColumn) {
        r.expandRows(deltaRows);
        e.updateRangeAttr();
      }
    }
    sheetIndex.sorted = true;
  }

  public final void shiftCells(CellRange range, int amount) {
    SheetIndex sheetIndex = sheetIndexes.get(range.sheet);
    if (sheetIndex == null) {
      return;
    }
    for (CellEntry e: sheetIndex.cells) {
      // Entries for which isAbove(range) holds move sideways by amount and get their ref
      // rewritten.
      if (e.range.isAbove(range)) {
        e.range.shiftColumns(amount);
        e.updateRangeAttr();
      }
    }
  }

  public final void removeCells(CellRange range) {
    SheetIndex sheetIndex = sheetIndexes.get(range.sheet);
    if (sheetIndex == null) {
      return;
    }
    // The index advances only when nothing is removed, since a removal shifts the next entry into
    // slot i.
    for (int i = 0; i < sheetIndex.cells.size();) {
      CellEntry e = sheetIndex.cells.get(i);
      if (e.range.containsRange(range)) {
        XmlElement parent = e.node.parent;
        sheetIndex.cells.remove(i);
        e.node.remove();
        removedNodes.add(parent);
        --count;
      } else {
        ++i;
      }
    }
    // Setting sorted to true marks the list for re-sorting at the next indexOfRow call.
    sheetIndex.sorted = true;
  }

  /**
   * Each element is duplicated under the same parent, and the copy's range moves right by
   * shiftRight and down by shiftDown through expandRows. The SheetIndex is taken from the first
   * cell's sheet.
   */
  public final void copyCells(ArrayList<CellEntry> cells, int shiftRight,
                              int shiftDown) {
    if (cells.isEmpty()) {
      return;
    }
    SheetIndex sheetIndex = sheetIndexes.get(cells.get(0).range.sheet);
    if (sheetIndex == null) {
      return;
    }
    for (CellEntry cell: cells) {
      XmlElement copy = new XmlElement(cell.node);
      XmlElement parent = cell.node.parent;
      parent.addChild(copy);
      CellEntry newCell = new CellEntry(copy, cell.range.sheet, scratch);
      newCell.range.shiftColumns(shiftRight);
      newCell.range.expandRows(shiftDown);
      sheetIndex.cells.add(newCell);
      newCell.updateRangeAttr();
      removedNodes.add(parent);
    }
    sheetIndex.sorted = true;
    count += cells.size();
  }

  /**
   * Returns the first entry from srcSheet for which newRange.containsRange holds, or null.
   */
  public final CellEntry findCell(CellRange newRange, DocumentEntry srcSheet) {
    SheetIndex sheetIndex = sheetIndexes.get(newRange.sheet);
    if (sheetIndex == null) {
      return null;
    }
    for (CellEntry e: sheetIndex.cells) {
      if (e.sheet == srcSheet && newRange.containsRange(e.range)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Returns null when nothing is indexed for the sheet. Entries for which containsRange(newRange)
   * holds are returned as they are. Of the rest, those that overlap old and end at or below its
   * start take one of two paths. If they are at least as tall as newRange and span its start or
   * end row, they grow by expand rows, together with their formula (unless shared) and their
   * attached sections. If they lie within old's rows and are shorter than old, they are returned.
   */
  public final ArrayList<CellEntry> relocate(CellRange old, CellRange newRange,
                                             int expand, HashSet<Formula> sharedFormulas) {
    if (count == 0) {
      return null;
    }
    SheetIndex sheetIndex = sheetIndexes.get(newRange.sheet);
    if (sheetIndex == null || sheetIndex.cells.isEmpty()) {
      return null;
    }
    ArrayList<CellEntry> result = new ArrayList<>(sheetIndex.cells.size());
    for (CellEntry e: sheetIndex.cells) {
      CellRange range = e.range;
      if (range.containsRange(newRange)) {
        result.add(e);
      } else if (range.endRow >= old.startRow && range.overlaps(old)) {
        // For example, with old at rows 3 to 4, newRange at rows 5 to 6 and expand 2, a merge over
        // rows 2 to 6 in overlapping columns is five rows tall and covers row 5, so it grows by 2
        // rows.
        if (range.rowCount() >= newRange.rowCount() && ((range.endRow >= newRange.startRow &&
            range.startRow <= newRange.startRow)||(range.startRow <= newRange.endRow &&
            range.endRow >= newRange.endRow))) {
          e.range.growBounded(expand, 0);
          e.updateRangeAttr();
          if (e.formula != null && !sharedFormulas.contains(e.formula)) {
            e.formula.onRangeMoved(newRange, expand, 0);
          }
          if (e.sections != null) {
            for (SheetTemplater.RepeatingRow s : e.sections) {
              s.shiftRows(newRange, expand);
            }
          }
        } else if (range.startRow >= old.startRow && range.endRow <= old.endRow &&
            range.rowCount() < old.rowCount()) {
          result.add(e);
        }
      }
    }
    return result;
  }

  /**
   * Adds a mergeCell element with range's ref and indexes it, creating the mergeCells container
   * right after sheetData when the sheet has none. Throws IllegalArgumentException when sheetData
   * is missing as well.
   */
  public final CellEntry createCell(CellRange range, SheetWriter sheetWriter) {
    DocumentEntry sheet = sheetWriter.part;
    XmlElement mergeCells = sheet.getTree().getChild(SpreadsheetTags.mergeCells);
    if (mergeCells == null) {
      // add mergeCells
      XmlElement sheetData = sheet.getTree().getChild(SpreadsheetTags.sheetData);
      if (sheetData == null) {
        throw new IllegalArgumentException("Unable to find sheetData");
      }
      mergeCells = new XmlElement(SpreadsheetTags.mergeCells, sheet.getArchiveName());
      sheetData.insertAfter(mergeCells);
      mergeCells.setAttribute(SpreadsheetTags.count, "1");
    }
    removedNodes.add(mergeCells);
    StringBuilder sb = scratch; sb.setLength(0);
    range.appendTo(sb);
    XmlElement mergeCell = new XmlElement(SpreadsheetTags.mergeCell, sheet.getArchiveName());
    mergeCells.addChild(mergeCell);
    mergeCell.setAttribute(SpreadsheetTags.ref, sb.toString());
    // sb still holds the ref text here; it becomes the new entry's scratch buffer.
    CellEntry entry = new CellEntry(mergeCell, range.sheet, sb);
    SheetIndex sheetIndex = sheetIndexes.get(range.sheet);
    if (sheetIndex == null) {
      sheetIndex = new SheetIndex();
      sheetIndex.cells.add(entry);
      sheetIndexes.put(range.sheet, sheetIndex);
    } else {
      sheetIndex.cells.add(entry);
      sheetIndex.sorted = true;
    }
    ++count;
    return entry;
  }

  /**
   * Both finders return the shared EMPTY_LIST when nothing can match, so callers must not add to
   * the result.
   */
  public final ArrayList<CellEntry> findCellsWithin(CellRange range,
                                        DocumentEntry sheet) {
    if (count == 0) {
      return EMPTY_LIST;
    }
    SheetIndex sheetIndex = sheetIndexes.get(range.sheet);
    if (sheetIndex == null ||sheetIndex.cells.isEmpty()) {
      return EMPTY_LIST;
    }
    ArrayList<CellEntry> list = new ArrayList<>(4);
    for (CellEntry e: sheetIndex.cells) {
      if (e.sheet == sheet && e.range.containsRange(range)) {
        list.add(e);
      }
    }
    return list;
  }

  public final ArrayList<CellEntry> findCellsOverlapping(CellRange range,
                                                         DocumentEntry sheet) {
    if (count == 0) {
      return EMPTY_LIST;
    }
    SheetIndex sheetIndex = sheetIndexes.get(range.sheet);
    if (sheetIndex == null ||sheetIndex.cells.isEmpty()) {
      return EMPTY_LIST;
    }
    ArrayList<CellEntry> list = new ArrayList<>(4);
    for (CellEntry e: sheetIndex.cells) {
      if (e.sheet == sheet && e.range.overlaps(range)) {
        list.add(e);
      }
    }
    return list;
  }

  /**
   * Links the formula to the merge whose top-left cell is the formula's origin. indexOfRow jumps
   * to the first entry of that row, and the scan stops once rows pass it, which relies on the
   * row-then-column order.
   */
  public final void attachCell(Formula formula) {
    if (count == 0) {
      return;
    }
    SheetIndex sheetIndex = sheetIndexes.get(formula.sheet);
    if (sheetIndex == null || sheetIndex.cells.isEmpty()) {
      return;
    }
    CellRange.CellPoint origin = formula.getOrigin();
    if (origin == null) {
      return;
    }
    DocumentEntry sheet = formula.sheet;
    int column = origin.column, row = origin.row;
    ArrayList<CellEntry> entries = sheetIndex.cells;
    int i, n;
    for (i = sheetIndex.indexOfRow(row), n = entries.size(); i < n; ++i) {
      CellEntry e = entries.get(i);
      CellRange range = e.range;
      int curRow = range.startRow;
      if (curRow == row) {
        if (e.sheet == sheet && range.startColumn == column) {
          e.formula = formula;
          break;
        }
      } else if (curRow > row) {
        break;
      }
    }
  }

  /**
   * Same lookup as attachCell, using the section's bounds as the top-left cell. Only RepeatingRow
   * sections that are not aspect-locked are attached, and one merge can collect several.
   */
  public final void attachSection(SheetTemplater.Section section, DocumentEntry part) {
    if (count == 0) {
      return;
    }
    if (!(section instanceof SheetTemplater.RepeatingRow)) {
      return;
    }
    SheetTemplater.RepeatingRow sec = (SheetTemplater.RepeatingRow)section;
    if (sec.aspectLocked) {
      return;
    }
    SheetIndex sheetIndex = sheetIndexes.get(part);
    if (sheetIndex == null || sheetIndex.cells.isEmpty()) {
      return;
    }
    CellRange.CellPoint origin = section.bounds;
    if (origin == null) {
      return;
    }

    ArrayList<CellEntry> entries = sheetIndex.cells;
    int i, n;
    for (i = sheetIndex.indexOfRow(origin.row), n = entries.size(); i < n; ++i) {
      CellEntry e = entries.get(i);
      CellRange range = e.range;
      int curRow = range.startRow;
      if (curRow == origin.row) {
        if (e.sheet == part && range.startColumn == origin.column) {
          if (e.sections == null) {
            e.sections = new ArrayList<>(1);
          }
          e.sections.add(sec);
          break;
        }
      } else if (curRow > origin.row) {
        break;
      }
    }
  }

  private static final ArrayList<CellEntry> EMPTY_LIST = new ArrayList<>(0);

  /**
   * Orders entries by start row, then start column; attachCell and attachSection depend on this
   * order.
   */
  private static final Comparator<CellEntry> ROW_COLUMN_ORDER = (e1, e2) -> (e1.range.startRow != e2.range.startRow
              ? (e1.range.startRow - e2.range.startRow)
              : (e1.range.startColumn - e2.range.startColumn));

  public static final class SheetIndex {
    public final ArrayList<CellEntry> cells = new ArrayList<>();
    private int minRow = 0, maxRow = Integer.MAX_VALUE;
    /**
     * True means entries may be out of order; indexOfRow sorts them and then clears it.
     */
    boolean sorted = true;
    private int cachedMin = Integer.MAX_VALUE;
    private int cachedIndex = 0;

    /**
     * Returns the index of the first entry whose start row is at least row, or cells.size() when
     * row lies outside the sorted start rows. With start rows 2, 2, 5, 9, asking for 5 returns 2
     * and caches it. A later 9 scans from index 2 and returns 3, and 1 returns 4 at once.
     */
    public final int indexOfRow(int row) {
      if (sorted) {
        cells.sort(ROW_COLUMN_ORDER);
        if (cells.size() > 0) {
          minRow = cells.get(0).range.startRow;
          maxRow = cells.get(cells.size()-1).range.startRow;
          // The cache is reset after sorting, since cached positions may have moved.
          cachedMin = Integer.MAX_VALUE;
        }
        sorted = false;
      }
      if (row < minRow || row > maxRow) {
        return cells.size();
      }
      if (cachedMin == row) {
        return cachedIndex;
      }
      // Scanning resumes at the cached index only for a larger row; otherwise it starts from 0.
      for (int i = cachedMin < row ? cachedIndex : 0, n = cells.size(); i < n; ++i) {
        CellEntry entry = cells.get(i);
        int curRow = entry.range.startRow;
        if (curRow >= row) {
          if (curRow == row) {
            cachedIndex = i;
            cachedMin = row;
          }
          return i;
        }
      }
      return cells.size();
    }

  }

  /**
   * One merged range: node is its mergeCell element and range the parsed ref, which
   * updateRangeAttr writes back after each change.
   */
  public static final class CellEntry {
    public final CellRange range;
    public final DocumentEntry sheet;
    public final XmlElement node;
    /**
     * Set by attachCell, and sections by attachSection; relocate moves both when it grows this
     * merge.
     */
    Formula formula = null;
    ArrayList<SheetTemplater.RepeatingRow> sections;
    private final StringBuilder scratch;

    public CellEntry(XmlElement node, DocumentEntry sheet, StringBuilder scratch) {
      this.node = node;
      this.sheet = sheet;
      this.scratch = scratch;
      this.range = CellRange.parseRange(sheet, node.getAttributeValue(SpreadsheetTags.ref));
    }

    public final void updateRangeAttr() {
      StringBuilder sb = scratch;
      sb.setLength(0);
      this.range.appendTo(sb);
      node.setAttribute(SpreadsheetTags.ref, sb.toString());
    }
  }
}
