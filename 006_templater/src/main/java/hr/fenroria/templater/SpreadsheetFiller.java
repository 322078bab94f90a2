/*
 * Repeats template regions of spreadsheet sheets and fills dynamic data blocks, while keeping
 * every dependent reference in step. fillSheets must run first: it builds one SheetWriter per
 * sheet from the sheet's relationship parts (tables, drawings, comments, VML, control properties),
 * builds all their models, and registers the SheetRefUpdater observers and control anchors. After
 * that, fillRange repeats a row range downwards, fillRowsOnly repeats a column range to the right,
 * and fillFromResultSet and fillFromArray write a two-dimensional block through fillDynamic. Each
 * of these moves formulas, tables, named ranges, tracked cell ranges, validations, anchors and
 * pivot data through shiftRows or insertRows, then notifies the observers. finalizeSheets ends the
 * run by renaming duplicate table columns, finalizing every sheet part and flushing the observers.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

final class SpreadsheetFiller {
    /**
     * Shared zero-length results; collectFields and fillRange return these instances instead of
     * allocating when nothing was found.
     */
    private static NamedRange[] EMPTY_FIELDS = new NamedRange[0];
    private static SpreadsheetTable[] EMPTY_TABLES = new SpreadsheetTable[0];
    /**
     * fillRange uses this list for the case where no table overlaps the range, and only iterates
     * it.
     */
    public static final ArrayList<SpreadsheetTable> EMPTY_TABLE_LIST = new ArrayList<>(0);
    private final OpcPackage docPackage;
    private final WorkbookReader sheetContext;
    /**
     * Per-sheet index of tracked cell ranges; the merge-nulls path in fillDynamic creates entries
     * in it, and every row or column repeat relocates, resizes or copies its entries.
     */
    final CellRangeIndex rangeTracker;
    private final DocumentFactory.CancellationToken cancelToken;
    /**
     * Filled by fillSheets with one writer per sheet part; sheetState returns null for any part
     * that was not passed to fillSheets.
     */
    final HashMap<DocumentEntry, SheetWriter> sheetStates = new HashMap<>();
    /**
     * One updater per refUpdateEntries part, created in fillSheets; every shift and rename below
     * is forwarded to all of them so references held in those parts follow the moved cells.
     */
    private final ArrayList<SheetRefUpdater> observers = new ArrayList<>();
    public final PivotTableRegistry mergeTracker;
    public final SharedStringsWriter cellWriter;
    /**
     * Scratch builder handed to tables, named ranges and observers as well as used here; its
     * content is overwritten by whichever user writes to it next, so nothing may keep it between
     * calls.
     */
    private final StringBuilder refBuilder = new StringBuilder();
    public final Function<String, DocumentEntry> stringResolver;
    /**
     * Sixteen characters are enough for the decimal text of any int, which needs at most eleven
     * including the sign.
     */
    private final char[] digitBuffer = new char[16];
    /**
     * Grown only, never shrunk, and reused by every fillRange call; only the first rowCount()
     * entries are valid for the current call, and the rest hold stale slots from earlier calls.
     */
    private CellSlot[] cellSlots = new CellSlot[0];
    private final ArrayList<SpreadsheetTable> tables = new ArrayList<>();
    private final ArrayList<NamedRange> textFields = new ArrayList<>();
    /**
     * Scratch lists shared by shiftRows, insertRows and fillRange; each is cleared at the start of
     * the method that uses it and holds data only for that one call.
     */
    private final ArrayList<CellRange> pendingRanges = new ArrayList<>();
    /**
     * Formulas already moved by onRowsInserted during the current shift; fillRange hands this set
     * to rangeTracker.relocate.
     */
    private final HashSet<Formula> touchedCells = new HashSet<>();
    /**
     * fillRange fills this with the ranges that bound the expansion, and shiftRows fills it with
     * the widened blocks it is about to move.
     */
    private final ArrayList<CellRange> sortedRanges = new ArrayList<>();
    private final HashSet<CellRange> seenRanges = new HashSet<>();
    /**
     * Orders ranges by start row, and for equal start rows puts the one with fewer rows first; for
     * example A5:B6 (two rows) sorts before C5:C9 (five rows). Subtraction cannot overflow because
     * sheet rows stop at 1048576.
     */
    private static final Comparator<CellRange> RANGE_ORDER = (first, second) -> {
        if (first.startRow == second.startRow) {
            return first.rowCount() - second.rowCount();
        }
        return first.startRow - second.startRow;
    };

    /**
     * Takes the cancellation token from the package and the part resolver from the workbook
     * reader; the pivot registry is built over the same package and reader.
     */
    public SpreadsheetFiller(OpcPackage docPackage, WorkbookReader sheetContext, SharedStringsWriter cellWriter, CellRangeIndex rangeTracker) {
        this.docPackage = docPackage;
        this.sheetContext = sheetContext;
        this.rangeTracker = rangeTracker;
        this.cellWriter = cellWriter;
        this.cancelToken = docPackage.cancellationToken;
        this.mergeTracker = new PivotTableRegistry(docPackage, sheetContext);
        this.stringResolver = sheetContext.partResolver;
    }

    /**
     * Must run before any fill call, because the fill methods read sheetStates and observers.
     * Pivot tables are loaded first. Writers for all sheets are put into sheetStates before any
     * buildModel runs, so every sheet's writer exists while models are built. Anchors are linked
     * to cells only after all models are built.
     */
    public final void fillSheets(boolean recalc, ArrayList<DocumentEntry> sheets, ArrayList<DocumentEntry> tableEntries,
                                  ArrayList<DocumentEntry> commentEntries, ArrayList<DocumentEntry> drawingEntries,
                                  ArrayList<DocumentEntry> vmlEntries, ArrayList<DocumentEntry> ctrlPropEntries,
                                  ArrayList<DocumentEntry> refUpdateEntries, ArrayList<DocumentEntry> pivotEntries,
                                  ArrayList<DocumentEntry> pivotCacheEntries) {
        this.mergeTracker.loadPivotTables(sheets, pivotEntries, pivotCacheEntries);
        for (DocumentEntry sheet : sheets) {
            // Tables found on this sheet, ordered by SpreadsheetTable.indexComparator and keyed by
            // display name.
            NamedList<SpreadsheetTable> tableMap = new NamedList<>(SpreadsheetTable.indexComparator);
            ArrayList<SheetTemplater> sectionList = new ArrayList<>(0);
            HashMap<String, DocumentEntry> controlMap = new HashMap<>();
            DocumentEntry rels;
            // A sheet without a relationships part gets no tables, control properties or drawings;
            // comments and VML are still looked up below through getRelationships.
            if ((rels = this.docPackage.getRelsPart(sheet.path)) != null) {
                // Each relationship target is reduced to its file name and matched against
                // candidate.name, and the first matching entry wins.
                for (XmlElement rel : rels.getTree().getChildren()) {
                    String type = rel.getAttributeValue(OpcPackage.typeAttribute);
                    if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table".equals(type)) {
                        String target = Utils.getFileName(rel.getAttributeValue(OpcPackage.targetAttribute));
                        DocumentEntry tableEntry;
                        // A table relationship with no matching table part is an error, while a
                        // control-properties relationship with no match is skipped.
                        if ((tableEntry = XmlUtils.findFirst(tableEntries, (Predicate<DocumentEntry>) candidate -> target.equals(candidate.name))) == null) {
                            throw new IllegalArgumentException("Can't find table ".concat(String.valueOf(target)));
                        }
                        SpreadsheetTable table = new SpreadsheetTable(tableEntry, sheet, rel.getAttributeValue(OpcPackage.idAttribute), this.refBuilder);
                        tableMap.put(table.displayName, table);
                        // Records which sheet owns each table display name, so later references by
                        // table name can be resolved to the sheet.
                        this.sheetContext.sheetIndex.putPart(table.displayName, sheet);
                        continue;
                    }
                    if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/ctrlProp".equals(type)) {
                        String target = Utils.getFileName(rel.getAttributeValue(OpcPackage.targetAttribute));
                        DocumentEntry ctrlEntry;
                        if ((ctrlEntry = XmlUtils.findFirst(ctrlPropEntries, (Predicate<DocumentEntry>) candidate -> target.equals(candidate.name))) != null) {
                            controlMap.put(rel.getAttributeValue(OpcPackage.idAttribute), ctrlEntry);
                        }
                    }
                }
                // Every drawing relationship with a matching part becomes a SheetTemplater
                // section, which the table writer receives as sectionList.
                for (XmlElement rel : this.docPackage.getRelationships(sheet.path)) {
                    if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing"
                            .equals(rel.getAttributeValue(OpcPackage.typeAttribute))) {
                        String target = Utils.getFileName(rel.getAttributeValue(OpcPackage.targetAttribute));
                        DocumentEntry drawingEntry;
                        if ((drawingEntry = XmlUtils.findFirst(drawingEntries, (Predicate<DocumentEntry>) candidate -> target.equals(candidate.name))) != null) {
                            sectionList.add(new SheetTemplater(this.sheetContext, drawingEntry, sheet));
                        }
                    }
                }
            }
            // Only the first comments part and the first VML part related to the sheet are used;
            // either may be null.
            DocumentEntry commentsEntry = this.findRelatedSheet(commentEntries, sheet, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
            DocumentEntry vmlEntry = this.findRelatedSheet(vmlEntries, sheet, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");
            SheetTableWriter writerTable = new SheetTableWriter(this.sheetContext, recalc, sheet, commentsEntry, controlMap, vmlEntry, sectionList);
            SheetWriter writer = new SheetWriter(sheet, this.sheetContext, this.rangeTracker, this, writerTable, tableMap);
            this.sheetStates.put(sheet, writer);
        }
        // Second pass, run only once every sheet has its writer registered.
        for (DocumentEntry sheet : sheets) {
            this.sheetStates.get(sheet).buildModel();
        }
        // Each observer resolves sheet parts, titles, the table-name index and named ranges lazily
        // through sheetContext, so it sees the state current at each notification.
        for (DocumentEntry entry : refUpdateEntries) {
            this.observers.add(new SheetRefUpdater(entry, name -> this.sheetContext.getSheetPart(name),
                    name -> this.sheetContext.getSheetTitle(name), this.sheetContext.sheetIndex,
                    candidate -> this.sheetContext.getFormulas(candidate), this.refBuilder));
        }
        for (SheetWriter writer : this.sheetStates.values()) {
            DocumentEntry part = writer.part;
            // getLinks may list anchors of other sheets; only anchors whose own sheet is this part
            // are registered here, and other sheets' writers are found through sheetState.
            for (ControlAnchor anchor : this.sheetContext.getLinks(part)) {
                if (anchor.sheet == part) {
                    anchor.registerWithCells(writer, candidate -> this.sheetState(candidate));
                }
            }
        }
    }

    /**
     * Returns the first entry in list that is the target of a relationship of the given type from
     * this sheet, or null. A relationship whose target is not in list does not stop the search;
     * the next one of that type is tried.
     */
    private DocumentEntry findRelatedSheet(ArrayList<DocumentEntry> list, DocumentEntry sheet, String type) {
        for (XmlElement rel : this.docPackage.getRelationships(sheet.path)) {
            if (type.equals(rel.getAttributeValue(OpcPackage.typeAttribute))) {
                String target = Utils.getFileName(rel.getAttributeValue(OpcPackage.targetAttribute));
                DocumentEntry found;
                if ((found = XmlUtils.findFirst(list, (Predicate<DocumentEntry>) candidate -> target.equals(candidate.name))) != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Yields the display names of the tables registered on the sheet, or an empty list for a sheet
     * that fillSheets never saw.
     */
    public final Iterable<String> cellKeys(DocumentEntry sheet) {
        SheetWriter writer;
        if ((writer = this.sheetStates.get(sheet)) == null) {
            return Collections.emptyList();
        }
        return writer.tableList.byName.keySet();
    }

    public final SheetWriter sheetState(DocumentEntry sheet) {
        return this.sheetStates.get(sheet);
    }

    /**
     * Copies the ranges in the third argument one batch further down and returns the copies
     * followed by the fourth argument. Both call sites pass their fieldsAfter as the third
     * argument and their fields as the fourth. An empty sheetTitle copies nothing and returns the
     * fourth argument as is; fillRange passes an empty title, and a null fieldMap, exactly when it
     * has no ranges to copy. For each copy, fieldMap gains the copy under its new temporary name,
     * and nameMap maps the old name to the new one.
     */
    private static NamedRange[] copyFields(String sheetTitle, NamedList<NamedRange> fieldMap, NamedRange[] fields,
                                           NamedRange[] fieldsAfter, int batchIdx, TableNameRegistry registry, HashMap<String, String> nameMap) {
        if (sheetTitle.isEmpty()) {
            return fieldsAfter;
        }
        // The copies come first, then the ranges passed through unchanged.
        NamedRange[] merged = new NamedRange[fieldsAfter.length + fields.length];
        for (int idx = 0; idx < fields.length; idx++) {
            NamedRange source = fields[idx];
            // Every copy gets a fresh temporary name registered against the source range's sheet.
            String namespace = registry.addTempRange(source.range.sheet);
            StringBuilder buffer = source.buffer;
            // Keeps the column labels and the absolute flags, and moves both row bounds by
            // batchIdx; for example B3:D4 with batchIdx 2 becomes B5:D6.
            CellRange shifted = new CellRange(source.part, source.range.wholeColumns, source.range.wholeRows,
                    source.range.absoluteStartColumn, source.range.absoluteStartRow, source.range.startColumnLabel,
                    source.range.startRow + batchIdx, source.range.absoluteEndColumn, source.range.absoluteEndRow,
                    source.range.endColumnLabel, source.range.endRow + batchIdx);
            NamedRange copy;
            // A range without an XML element only needs a range-only name. A range with an element
            // gets a cloned defined-name element whose text is the quoted sheet title followed by
            // the shifted range in absolute form.
            if (source.element == null) {
                copy = NamedRange.forRange(shifted, namespace, buffer);
            } else {
                XmlElement element = NamedRange.createNamedElement(source.element, namespace);
                // The buffer is the source range's own builder, shared with the copy; it is
                // cleared before building the text and then passed into the new NamedRange.
                buffer.setLength(0);
                buffer.append(CellRange.quoteSheetName(sheetTitle));
                shifted.appendAbsolute(buffer);
                element.setText(buffer.toString());
                copy = new NamedRange(element, source.part, source.names, buffer);
            }
            merged[idx] = copy;
            fieldMap.put(copy.name, copy);
            nameMap.put(source.name, copy.name);
        }
        for (int i = 0; i < fieldsAfter.length; i++) {
            merged[fields.length + i] = fieldsAfter[i];
        }
        return merged;
    }

    /**
     * Renders the number as text through Utils.writeNumber into digitBuffer; new String copies the
     * characters, so the buffer is free for the next call. insertRows uses it for the numeric min
     * and max attributes of column definitions.
     */
    private String columnName(int i) {
        int len = Utils.writeNumber(0, this.digitBuffer, i);
        return new String(this.digitBuffer, 0, len);
    }

    /**
     * Checks only the first count slots. A slot counts when its row has an outline level (read
     * into the Row field customHeight) that is set and is not "0". When this returns true,
     * fillRange widens the shifted area to all columns from A to XFD.
     */
    private static boolean hasLinkedCells(CellSlot[] slots, int count) {
        for (int i = 0; i < count; i++) {
            CellSlot slot;
            if ((slot = slots[i]).segment != null && slot.segment.customHeight != null && !"0".equals(slot.segment.customHeight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats range count times downwards. Copy k (k ≥ 1) lands rowCount()*k rows lower, and
     * results[k-1] describes it, so a count of 3 returns two results. A count of 1 returns an
     * empty array and moves nothing. A count of 0 removes the range content and returns one result
     * holding the removed cells. rowOffset is rowCount()*(count-1): -rowCount() for 0, 0 for 1, 4
     * for a 2-row range with count 3. Observers and the pivot registry receive that offset in
     * every case.
     */
    public final FillResult[] fillRange(TagBinding[] tags, int count, CellRange range, SpreadsheetTable table, NamedRange[] fields, NamedRange[] fieldsAfter) {
        DocumentEntry sheet = range.sheet;
        SheetWriter writer = this.sheetState(sheet);
        NamedList<SpreadsheetTable> tableMap = writer.tableList;
        // Tables overlapping the range are copied or removed together with it, but only when no
        // table was given, that is, when the range is not itself a table's range.
        ArrayList<SpreadsheetTable> rangeTables = table == null && tableMap.items.size() > 0
                ? XmlUtils.filterList(tableMap.getSorted(), t -> t.tableRange.overlaps(range)) : EMPTY_TABLE_LIST;
        SheetWriter.Row rowCursor = null;
        // The row of the topmost tag that sits in a cell is where row lookups start. If no tag has
        // a cell, the sheet's first row is used, and that may still be null.
        int minRow = Integer.MAX_VALUE;
        for (int idx = 0; idx < tags.length; idx++) {
            TagBinding tag;
            if ((tag = tags[idx]).cell != null && tag.cell.row.index < minRow) {
                minRow = (rowCursor = tag.cell.row).index;
            }
        }
        if (rowCursor == null) {
            rowCursor = writer.firstRow();
        }
        int rowsNeeded = range.rowCount();
        // The reused array is reallocated only when it is too small for this range.
        if (this.cellSlots.length < rowsNeeded) {
            this.cellSlots = new CellSlot[rowsNeeded];
        }
        CellSlot[] slots = this.cellSlots;
        SheetWriter.Row cursor = rowCursor;
        if (rowCursor == null) {
            for (int idx = 0; idx < rowsNeeded; idx++) {
                slots[idx] = new CellSlot(null, idx + range.startRow);
            }
        } else {
            // At most lastRow().index slots are looked up through rowNear. Each lookup starts from
            // the last row found, and a miss leaves the cursor where it was. The remaining slots
            // get a null row.
            int min = Math.min(rowsNeeded, writer.lastRow().index);
            int idx;
            for (idx = 0; idx < min; idx++) {
                int rowIndex = idx + range.startRow;
                SheetWriter.Row found;
                cursor = (found = writer.rowNear(cursor, rowIndex)) == null ? cursor : found;
                slots[idx] = new CellSlot(found, rowIndex);
            }
            for (; idx < rowsNeeded; idx++) {
                slots[idx] = new CellSlot(null, idx + range.startRow);
            }
        }
        FillResult[] results = new FillResult[count == 0 ? 1 : count - 1];
        NamedList<NamedRange> fieldMap = this.sheetContext.getFormulas(range.sheet);
        ArrayList<RepeatedRow> relations = this.sheetContext.getRelations(sheet);
        ArrayList<ControlAnchor> links = this.sheetContext.getLinks(sheet);
        NamedRange[] fieldsCollected = EMPTY_FIELDS;
        // Worked example: range rows 5–6 with count 3 gives 2*2 = 4 inserted rows; copies start at
        // rows 7 and 9.
        int rowOffset = rowsNeeded * (count - 1);
        boolean hasPivot = this.mergeTracker.hasPivotOnSheet(sheet);
        // Removal branch: the cells in the range's columns are cut out of every existing row and
        // returned in the single result, so the caller still has the template cells.
        if (count == 0) {
            ArrayList<SheetWriter.Cell> cellsFound = new ArrayList<>();
            for (int idx = 0; idx < rowsNeeded; idx++) {
                CellSlot slot;
                if ((slot = slots[idx]).segment != null) {
                    SheetWriter.Row row = slot.segment;
                    SheetWriter.Cell cell = slot.segment.cellAtOrAfter(range.startColumn);
                    for (; cell != null && cell.column <= range.endColumn; cell = slot.segment.cellAtOrAfter(cell.column + 1)) {
                        cellsFound.add(cell);
                    }
                    row.removeCells(range.startColumn, range.endColumn);
                }
            }
            results[0] = new FillResult(cellsFound, false, false, range, table, EMPTY_TABLES, EMPTY_FIELDS, fields);
            // The named ranges that follow the content, together with the cell ranges tracked
            // inside the area, are dropped only when the range is not a table's own range.
            if (table == null && fieldsAfter.length > 0) {
                for (int idx = 0; idx < fieldsAfter.length; idx++) {
                    fieldMap.remove(fieldsAfter[idx].name);
                }
                this.rangeTracker.removeCells(range);
            }
            // Each overlapping table is removed completely: its map entry, its relationship
            // element and its part. dirty is cleared so nothing writes the removed table back.
            for (SpreadsheetTable t : rangeTables) {
                tableMap.remove(t.displayName);
                t.findRelatedElement(this.docPackage).remove();
                this.docPackage.removePart(t.sourcePart);
                t.dirty = false;
            }
            ArrayList<String> staleNames = new ArrayList<>();
            // Removes every other name whose range contains the removed range. The names are
            // collected first and removed afterwards, so the sorted list being iterated is not
            // modified during the loop.
            for (NamedRange field : fieldMap.getSorted()) {
                if (field.range != range && field.range.containsRange(range)) {
                    staleNames.add(field.name);
                }
            }
            for (String name : staleNames) {
                fieldMap.remove(name);
            }
            boolean linked = hasLinkedCells(slots, rowsNeeded);
            // The template rows are recreated with no source row and dyDescent set to "1" in three
            // cases. The first is when a row holds linked cells. The second is when the range
            // spans every column from index 0 to 16383, the last column XFD. The third is when no
            // row has cells outside the range's columns; rows without cells count as matching.
            if (cursor != null && (linked || range.startColumn == 0 && range.endColumn >= 16383 || Arrays.stream(slots).limit(rowsNeeded).allMatch(slot -> {
                if (slot.segment != null && slot.segment.cells != null && !slot.segment.cells.isEmpty()) {
                    SheetWriter.Cell first = slot.segment.cells.get(0);
                    SheetWriter.Cell last = slot.segment.cells.get(slot.segment.cells.size() - 1);
                    return first.column >= range.startColumn && last.column <= range.endColumn;
                }
                return true;
            }))) {
                for (int idx = 0; idx < rowsNeeded; idx++) {
                    writer.createRow(slots[idx].rowIndex, null).dyDescent = "1";
                }
            }
        } else {
            // Collects the ranges that bound the expansion: the ranges of the given names, the
            // ranges bound to tags, and the hooks attached to tag cells.
            this.sortedRanges.clear();
            for (int idx = 0; idx < fields.length; idx++) {
                this.sortedRanges.add(fields[idx].range);
            }
            for (int idx = 0; idx < tags.length; idx++) {
                TagBinding tag;
                if ((tag = tags[idx]).position != null) {
                    this.sortedRanges.add(tag.position);
                }
                if (tag.cell != null && tag.cell.rangeHookList != null) {
                    NamedRange[] hooks = tag.cell.rangeHookList;
                    for (int hookIdx = 0; hookIdx < hooks.length; hookIdx++) {
                        this.sortedRanges.add(hooks[hookIdx].range);
                    }
                }
            }
            // expanded is derived from range together with these ranges and the tracked cell
            // ranges. It is the area actually shifted and the area that repeated rows and anchors
            // are matched against.
            CellRange expanded = range.expandToMerged(this.sortedRanges, this.rangeTracker);
            int lastRowIndex = 0;
            SheetWriter.Row lastRow = null;
            if (rowCursor != null) {
                SheetWriter.Row last = writer.lastRow();
                lastRowIndex = last.index;
                lastRow = last;
            }
            ArrayList<Formula> formulas = this.sheetContext.getCellFormulas(sheet);
            // Dependent formulas are searched for only if the sheet has formulas and at least one
            // template row holds a cell with a value node.
            boolean hasFormulas = formulas.size() > 0 && Arrays.stream(slots).limit(rowsNeeded).anyMatch(slot ->
                    slot.segment != null && slot.segment.cells != null
                            && XmlUtils.anyMatch(slot.segment.cells, (SheetWriter.Cell cell) -> cell.valueNode != null));
            // Starts as an identity map of the overlapping tables' names. Each batch then remaps a
            // ready source table to its newest copy, so copied cells and relations point at the
            // copy of the same batch.
            HashMap<String, String> tableRenames = new HashMap<>();
            for (SpreadsheetTable t : rangeTables) {
                tableRenames.put(t.displayName, t.displayName);
            }
            boolean hasDependents = false;
            ArrayList<CellRangeIndex.CellEntry> relocated = null;
            if (count > 1) {
                // Selects the formulas that refer to the range, and also named formulas whose
                // variable name is one of the overlapping tables.
                ArrayList<Formula> dependentFormulas = hasFormulas ? XmlUtils.filterList(formulas, formula ->
                        formula.refersTo(range) || tableRenames.size() > 0 && formula.isNamed() && tableRenames.containsKey(formula.variableName)) : null;
                // For example, a 3-row range repeated 400000 times needs 1199997 new rows, which
                // is more than the 1048576 rows of a sheet, so the call fails before anything
                // moves.
                if (rowOffset > 1048576) {
                    String sheetTitle = this.sheetContext.getSheetTitle(sheet.path);
                    throw new IllegalArgumentException(new StringBuilder("More than 1 million rows detected in a sheet (range: ")
                            .append(range).append(" x ").append(count).append(").\nPlease check ").append(sheetTitle)
                            .append(" for problems or reduce the amount of input data").toString());
                }
                this.touchedCells.clear();
                // Only when rows exist below the range are those rows pushed down by rowOffset,
                // starting at the row after the range. The last row is read again afterwards
                // because the shift moved it.
                if (lastRowIndex > range.endRow) {
                    this.shiftRows(sheet, hasLinkedCells(slots, rowsNeeded)
                                    ? new CellRange(expanded.sheet, "A", expanded.startRow, "XFD", expanded.endRow) : expanded,
                            formulas, relations, links, rowCursor, rowOffset, range.endRow + 1);
                    SheetWriter.Row last = writer.lastRow();
                    lastRowIndex = last.index;
                    lastRow = last;
                } else if (formulas.size() > 0) {
                    CellRange target = hasLinkedCells(slots, rowsNeeded)
                            ? new CellRange(expanded.sheet, "A", expanded.startRow, "XFD", expanded.endRow) : expanded;
                    for (Formula formula : formulas) {
                        if (!formula.refersTo(target)) {
                            formula.onRowsInserted(target, rowOffset);
                            this.touchedCells.add(formula);
                        }
                    }
                }
                relocated = this.rangeTracker.relocate(expanded, range, rowOffset, this.touchedCells);
                // Grows the end row of the autoFilter and dimension references by rowOffset.
                shiftRowAttrs(writer.part.getTree(), rowOffset, 0);
                // Collected only when rows are added; they are the hooks strictly inside the
                // range, and they are moved by rowOffset at the end of the method.
                fieldsCollected = collectFields(tags, range);
                if (dependentFormulas != null) {
                    hasDependents = dependentFormulas.size() > 0;
                    for (int idx = 0; idx < dependentFormulas.size(); idx++) {
                        Formula formula;
                        if ((formula = dependentFormulas.get(idx)).referencesFrom(range) || formula.isNamed()) {
                            formula.onRowsRemoved(range, rowOffset);
                        }
                    }
                }
            }
            // The copy target map and the sheet title are set only when there are ranges after the
            // content; an empty title tells copyFields to copy nothing.
            NamedList<NamedRange> fieldMapAfter = fieldsAfter.length > 0 ? fieldMap : null;
            String sheetTitle = fieldsAfter.length > 0 ? this.sheetContext.getSheetTitle(sheet.path) : "";
            // Starts at the sheet row of the range's last row and is advanced once for each row
            // written.
            int rowIndex = slots[rowsNeeded - 1].rowIndex;
            int batch = 0;
            int counter = 0;
            // a single row which matches the last row exactly can be duplicated directly
            boolean fastPath = rangeTables.isEmpty() && rowsNeeded == 1 && cursor != null && lastRow != null
                    && lastRow.cells != null && lastRow.cells.size() > 0 && lastRowIndex == cursor.index
                    && !this.rangeTracker.hasCells(sheet) && range.startColumn == lastRow.cells.get(0).column
                    && range.endColumn == lastRow.cells.get(lastRow.cells.size() - 1).column;
            if (fastPath) {
                SheetWriter.Row template = slots[0].segment;
                while (++batch < count) {
                    // Cancellation is checked once every 1024 written rows or cells, not on every
                    // iteration.
                    if (++counter == 1024) {
                        this.cancelToken.throwIfCancellationRequested();
                        counter = 0;
                    }
                    rowIndex++;
                    NamedRange[] copied = copyFields(sheetTitle, fieldMapAfter, fieldsAfter, fields, batch, this.sheetContext.sheetIndex, tableRenames);
                    writer.insertRow(rowIndex, template, range, tableRenames);
                    // hasDependents goes into FillResult.first and hasPivot into FillResult.last,
                    // the same for every batch.
                    results[batch - 1] = new FillResult(null, hasDependents, hasPivot, range.offsetRows(batch), table, EMPTY_TABLES, fieldsCollected, copied);
                }
            } else {
                // Records, for each template row, the inclusive indexes of its first and last
                // cells inside expanded; the copy calls below use these bounds.
                for (int idx = 0; idx < rowsNeeded; idx++) {
                    slots[idx].refresh(expanded);
                }
                SheetWriter.Row row = cursor;
                while (++batch < count) {
                    int batchOffset = batch * rowsNeeded;
                    // Every overlapping table is copied for each batch under a new name, "R"
                    // followed by a random UUID without dashes. The copy's range is moved by
                    // batchOffset rows and written back with updateRef.
                    SpreadsheetTable[] batchTables = new SpreadsheetTable[rangeTables.size()];
                    for (int idx = 0; idx < rangeTables.size(); idx++) {
                        SpreadsheetTable source = rangeTables.get(idx);
                        TableNameRegistry registry = this.sheetContext.sheetIndex;
                        Function<String, String> titleLookup = name -> this.sheetContext.getSheetTitle(name);
                        String newName = new StringBuilder("R").append(UUID.randomUUID().toString().replace("-", "")).toString();
                        SpreadsheetTable.CreatedTable created = SpreadsheetTable.createTable(this.docPackage, source.tablePart, source.sourcePart, registry, newName);
                        SpreadsheetTable copy;
                        (copy = new SpreadsheetTable(created.part, source.tablePart, newName, source.scratchBuilder)).dirty = true;
                        copy.tableRange.expandRows(batchOffset);
                        copy.updateRef();
                        copy.usesDisplayName = source.usesDisplayName;
                        // When the table's formulas use its display name, formulas in the copy are
                        // rewritten so that the source part and the source name map to the copy's.
                        if (source.usesDisplayName) {
                            HashMap<String, String> partMap = new HashMap<>(1);
                            partMap.put(source.tablePart.path, copy.tablePart.path);
                            HashMap<String, String> nameMap = new HashMap<>(1);
                            nameMap.put(source.displayName, copy.displayName);
                            SpreadsheetTable.rewriteFormulas(copy.sourcePart, copy.tablePart, partMap, nameMap, nameMap,
                                    this.stringResolver, titleLookup, registry, source.scratchBuilder);
                        }
                        batchTables[idx] = copy;
                        tableMap.put(copy.displayName, copy);
                        // Only a ready source table remaps names for the cell copies, and only
                        // then does its copy read its columns.
                        if (source.isReady()) {
                            tableRenames.put(source.displayName, copy.displayName);
                            copy.readColumns(this.sheetContext);
                        }
                    }
                    NamedRange[] copied = copyFields(sheetTitle, fieldMapAfter, fieldsAfter, fields, batchOffset, this.sheetContext.sheetIndex, tableRenames);
                    // Moves the cursor back to a row at or before rowIndex, then forward to the
                    // row at rowIndex. If that row does not exist, the cursor ends on the next row
                    // after it, or on the sheet's last row.
                    for (; row.index > rowIndex; row = row.previous) {}
                    for (; row.next != null && row.index < rowIndex; row = row.next) {}
                    for (int sourceRow = 0; sourceRow < rowsNeeded; sourceRow++) {
                        CellSlot slot = slots[sourceRow];
                        rowIndex++;
                        // Template slots without a row leave an empty row in every copy, but
                        // rowIndex still advances past it.
                        if (slot.segment != null) {
                            if (++counter == 1024) {
                                this.cancelToken.throwIfCancellationRequested();
                                counter = 0;
                            }
                            // Beyond the sheet's last row, new rows are appended after the cursor.
                            // Anywhere else, the row is created at its index and its cells are
                            // copied with table names mapped.
                            if (rowIndex > lastRowIndex && row.next == null) {
                                (row = writer.insertRow(rowIndex, slot.segment, range, tableRenames)).copyCells(slot.segment, slot.lowIndex, slot.highIndex, range);
                            } else {
                                (row = writer.createRow(rowIndex, slot.segment)).copyCellsMapped(slot.segment, slot.lowIndex, slot.highIndex, range, tableRenames);
                            }
                        }
                    }
                    // Tracked cell ranges inside the area are copied batchOffset rows lower for
                    // each batch.
                    if (relocated != null) {
                        this.rangeTracker.copyCells(relocated, 0, batchOffset);
                    }
                    results[batch - 1] = new FillResult(null, hasDependents, hasPivot, range.offsetRows(batchOffset), table, batchTables, fieldsCollected, copied);
                }
            }
            // A repeated row containing expanded grows by rowOffset when it has no expressions and
            // the same height; otherwise it is expanded count-1 times. A repeated row only
            // overlapping or inside expanded is expanded when it has expressions and is not
            // taller; otherwise it grows.
            if (count > 1) {
                int relCount = relations.size();
                for (int idx = 0; idx < relCount; idx++) {
                    RepeatedRow relation;
                    if ((relation = relations.get(idx)).rowRef.containsRange(expanded)) {
                        if (relation.expressions.length == 0 && relation.rowRef.rowCount() == expanded.rowCount()) {
                            relation.rowRef.grow(rowOffset, 0);
                        } else {
                            relation.expandRowsWithMap(count - 1, expanded.rowCount(), relations, this.sheetContext, tableRenames);
                        }
                    } else if (relation.rowRef.overlaps(expanded) || expanded.containsRange(relation.rowRef)) {
                        if (relation.expressions.length != 0 && relation.rowRef.rowCount() <= expanded.rowCount()) {
                            relation.expandRowsWithMap(count - 1, expanded.rowCount(), relations, this.sheetContext, tableRenames);
                        } else {
                            relation.rowRef.grow(rowOffset, 0);
                        }
                    }
                }
                for (ControlAnchor anchor : links) {
                    anchor.shiftRows(expanded, rowOffset);
                }
            }
        }
        if (count > 1) {
            // Runs for both the removal branch (count 0 never enters) and the copy branch: a given
            // table and all given names grow by rowOffset, and the hooks collected above are moved
            // by it.
            if (table != null) {
                table.shiftRows(rowOffset);
            }
            for (int idx = 0; idx < fields.length; idx++) {
                NamedRange field = fields[idx];
                field.dirty = true;
                field.range.growBounded(rowOffset, 0);
            }
            for (int idx = 0; idx < fieldsCollected.length; idx++) {
                fieldsCollected[idx].shiftCell(rowOffset, 0);
            }
        }
        for (SheetRefUpdater observer : this.observers) {
            observer.applyShift(sheet, range, rowOffset, 0);
        }
        this.mergeTracker.onCellsInserted(sheet, range, rowOffset);
        return results;
    }

    /**
     * Writes a rowCount × colCount block whose top-left is the bound cell, with optional column
     * names. It first makes room: rows below are shifted down, and columns are inserted when the
     * block is wider than one column. It then resizes an owning table or records a temporary named
     * range, grows the hooks, writes headers and values, and notifies observers. It always returns
     * true.
     */
    private boolean fillDynamic(TagBinding binding, BiConsumer<SheetWriter.Cell, Object> valueSetter, ValueReader reader, int rowCount, int colCount, String[] names) {
        if (binding.cell == null) {
            throw new IllegalArgumentException("Dynamic Resize can only be performed in a cell");
        }
        SheetWriter.Cell cell = binding.cell;
        SheetWriter writer = this.sheetState(binding.sheetPart);
        String centerRef = cell.refString();
        SpreadsheetTable tbl = binding.getCellTable();
        // The block's first row, from the cell across colCount columns; for example cell C5 with
        // three columns gives C5:E5.
        CellRange wholeRange = CellRange.parseRange(binding.sheetPart, centerRef + ":" + CellRange.columnName(cell.column + colCount - 1) + cell.row.index);
        String letter = CellRange.columnName(cell.column);
        // When the binding covers those columns, the whole column from row 1 to
        // lastRow().index+rowCount is used. Otherwise only the cell's column from the cell down
        // rowCount rows is used; for example C5 with four rows gives C5:C8.
        CellRange columnRange = binding.isCovered(wholeRange.startColumn, wholeRange.endColumn)
                ? CellRange.parseRange(binding.sheetPart, letter + "1:" + letter + (writer.lastRow().index + rowCount))
                : CellRange.parseRange(binding.sheetPart, centerRef + ":" + letter + (cell.row.index + rowCount - 1));
        int rowIndex = cell.row.index;
        ArrayList<Formula> formulas = this.sheetContext.getCellFormulas(binding.sheetPart);
        ArrayList<RepeatedRow> relations = this.sheetContext.getRelations(binding.sheetPart);
        ArrayList<DataValidationWriter> cellRefs = this.sheetContext.getCellRefs(binding.sheetPart);
        ArrayList<ControlAnchor> links = this.sheetContext.getLinks(binding.sheetPart);
        boolean fixSize = binding.tag.hasArg("fixed");
        // Without names, the template row holds the first data row, so rowCount-1 rows are
        // inserted. With names, the names take the template row, so rowCount rows are inserted.
        // Four rows without names insert three rows below row 5.
        int amount = rowCount - (names == null ? 1 : 0);
        SheetWriter.Row targetRow = cell.row;
        if (rowCount > 0 && amount > 0 && !fixSize) {
            this.shiftRows(binding.sheetPart, wholeRange, formulas, relations, links, targetRow, amount, wholeRange.endRow + 1);
        }
        // The fixed option stops row insertion; it stops column insertion too unless whole-column
        // is also set.
        if (colCount > 1 && (!fixSize || binding.tag.hasArg("whole-column"))) {
            this.insertRows(writer, columnRange, formulas, relations, cellRefs, links, colCount);
        }
        // Outside a table, a temporary named range covering the whole block is registered in the
        // sheet's names, so it follows later shifts.
        if (tbl == null) {
            CellRange area = new CellRange(binding.sheetPart, wholeRange.startColumnLabel, wholeRange.startRow, wholeRange.endColumnLabel, columnRange.endRow);
            NamedRange field = NamedRange.forRange(area, this.sheetContext.sheetIndex.addTempRange(binding.sheetPart), this.refBuilder);
            this.sheetContext.getFormulas(field.range.sheet).put(field.name, field);
        }
        int tableOffset = 0;
        int tableColCount = 0;
        int requiredRows = 0;
        // Worked example: table B3:D6 with the cell at C4, four columns and five rows gives
        // tableOffset 1, tableColCount max(3, 1+4) = 5, and requiredRows max(4, 4-3+5) = 6, so the
        // table gains two rows.
        if (tbl != null) {
            tableOffset = cell.column - tbl.tableRange.startColumn;
            tableColCount = Math.max(tbl.tableRange.columnCount(), tableOffset + colCount);
            requiredRows = Math.max(tbl.tableRange.rowCount(), cell.row.index - tbl.tableRange.startRow + rowCount);
        }
        if (tbl != null && requiredRows > tbl.tableRange.rowCount()) {
            tbl.shiftRows(requiredRows - tbl.tableRange.rowCount());
        }
        // Each hook attached to the cell grows by the rows and columns the block needs beyond its
        // current size, using the same calculation as the table above.
        if (cell.rangeHookList != null) {
            NamedRange[] hooks = cell.rangeHookList;
            for (int idx = 0; idx < hooks.length; idx++) {
                NamedRange hook = hooks[idx];
                int hookOffset = cell.column - hook.range.startColumn;
                int columns = Math.max(hook.range.columnCount(), hookOffset + colCount);
                hook.shiftCell(Math.max(hook.range.rowCount(), cell.row.index - hook.range.startRow + rowCount) - hook.range.rowCount(),
                        columns - hook.range.columnCount());
            }
        }
        int beginColIndex = wholeRange.startColumn;
        // When the cell is in the header row of a table with a header and no names are given, data
        // row 0 supplies the new column names, with null becoming "". The main loop below still
        // writes row 0 into those header cells.
        if (tbl != null && tbl.hasHeaderRow && cell.row.index == tbl.tableRange.startRow && names == null) {
            // the first data row becomes the table header
            String[] columns = new String[tableColCount];
            for (int ci = 0; ci < colCount; ci++) {
                Object value = reader.read(0, ci);
                columns[tableOffset + ci] = (value != null ? value : "").toString();
            }
            tbl.insertColumns(tbl.tableRange.columnCount() - 1, colCount - 1, columns, this.sheetContext);
        } else if (tbl != null && (names != null || colCount > 1 && tbl.tableRange.columnCount() < tableColCount)) {
            String[] columns = new String[tableColCount];
            if (names == null) {
                for (int ci = 0; ci < colCount; ci++) {
                    columns[ci + tableOffset] = new StringBuilder("Column").append(ci + 1 + tableOffset).toString();
                }
            } else {
                // Every occurrence of a repeated name, and every null or empty name, is replaced
                // by the next ColumnN not yet used. For example ["id","id",""] becomes Column1,
                // Column2, Column3. The caller's names array is changed in place.
                HashSet<String> seen = new HashSet<>();
                HashSet<String> dupes = new HashSet<>();
                for (int ci = 0; ci < names.length; ci++) {
                    String name = names[ci];
                    if (!seen.add(name)) {
                        dupes.add(name);
                    }
                }
                int index = 1;
                for (int ci = 0; ci < names.length; ci++) {
                    String name = names[ci];
                    if (!dupes.contains(name) && name != null && name.length() > 0) {
                        names[ci] = name;
                    } else {
                        String generated;
                        do {
                            generated = new StringBuilder("Column").append(index++).toString();
                        } while (!seen.add(generated));
                        names[ci] = generated;
                    }
                }
                for (int ci = 0; ci < names.length; ci++) {
                    columns[tableOffset + ci] = names[ci];
                }
            }
            tbl.insertColumns(tbl.tableRange.columnCount() - 1, columns.length - tbl.tableRange.columnCount(), columns, this.sheetContext);
            if (tbl.hasHeaderRow && colCount > 0) {
                int headerIndex;
                // The header goes in the row above the cell, so a cell in row 1 has no room for it
                // and the call fails.
                if ((headerIndex = cell.row.index - 1) == 0) {
                    throw new IllegalArgumentException(new StringBuilder("Place ").append(binding.tag.name)
                            .append(" one row lower").toString());
                }
                SheetWriter.Row hdrRow;
                // The existing previous row is reused only if it is exactly the header row;
                // otherwise a new row is created at that index.
                if ((hdrRow = cell.row.previous) == null || hdrRow.index != headerIndex) {
                    hdrRow = writer.createRow(headerIndex, null);
                }
                for (int ci = 0; ci < colCount; ci++) {
                    valueSetter.accept(hdrRow.getOrCreateCell(ci + beginColIndex), columns[ci + tableOffset]);
                }
            }
        } else if (names != null) {
            for (int ci = 0; ci < names.length; ci++) {
                valueSetter.accept(targetRow.getOrCreateCell(ci + beginColIndex), names[ci]);
            }
            rowIndex++;
        }
        // With no data rows, the template cells are overwritten with empty strings, which clears
        // the tag, unless the column names were just written into the template row.
        if (rowCount == 0) {
            for (int ci = 0; rowIndex == cell.row.index && ci < colCount; ci++) {
                valueSetter.accept(targetRow.getOrCreateCell(ci + beginColIndex), "");
            }
        } else {
            // Null merging needs at least two columns. rowRange is the bound cell alone, offset by
            // row and column to place each merged entry.
            boolean mergeNulls = colCount > 1 && binding.tag.hasArg("merge-nulls");
            CellRange rowRange = CellRange.parseQualified(sheet -> binding.sheetPart, binding.sheetPart, centerRef);
            // The template cell's style is applied to every written value cell unless the fixed
            // option is set.
            String styleId = fixSize ? null : binding.cell.styleId;
            int counter = 0;
            int ri = 0;
            while (ri < rowCount) {
                // Each data row is created from the previous row, so the template row's formatting
                // carries downwards.
                targetRow = writer.createRow(rowIndex, targetRow);
                if (mergeNulls && rowRange != null) {
                    // consecutive nulls extend a merged cell started by the previous value
                    CellRangeIndex.CellEntry merged = null;
                    for (int ci = 0; ci < colCount; ci++) {
                        if (++counter == 1024) {
                            this.cancelToken.throwIfCancellationRequested();
                            counter = 0;
                        }
                        Object value;
                        if ((value = reader.read(ri, ci)) == null) {
                            if (ci > 0) {
                                if (merged == null) {
                                    CellRange mergeRange = rowRange.offsetRows(ri).offsetColumns(ci - 1);
                                    merged = this.rangeTracker.createCell(mergeRange, writer);
                                }
                                merged.range.grow(0, 1);
                            }
                        } else {
                            if (merged != null) {
                                merged.updateRangeAttr();
                            }
                            merged = null;
                            SheetWriter.Cell target = targetRow.getOrCreateCell(ci + beginColIndex);
                            valueSetter.accept(target, value);
                            if (styleId != null) {
                                target.styleId = styleId;
                            }
                        }
                    }
                    if (merged != null) {
                        merged.updateRangeAttr();
                    }
                } else {
                    for (int ci = 0; ci < colCount; ci++) {
                        if (++counter == 1024) {
                            this.cancelToken.throwIfCancellationRequested();
                            counter = 0;
                        }
                        SheetWriter.Cell target = targetRow.getOrCreateCell(ci + beginColIndex);
                        valueSetter.accept(target, reader.read(ri, ci));
                        if (styleId != null) {
                            target.styleId = styleId;
                        }
                    }
                }
                ri++;
                rowIndex++;
            }
            // Observers learn the block's extra rows and columns relative to the column range.
            for (SheetRefUpdater observer : this.observers) {
                observer.applyShift(writer.part, columnRange, rowCount - 1, colCount - 1);
            }
        }
        return true;
    }

    /**
     * Reads the whole result set into memory before writing anything. Column indexes are 1-based
     * as in JDBC, and every value goes through Utils.unwrap. A result set with no columns writes
     * nothing and returns false; column names are always passed, so a header is always written.
     */
    public final boolean fillFromResultSet(BiConsumer<SheetWriter.Cell, Object> writer, TagBinding binding, ResultSet rs) throws SQLException {
        ResultSetMetaData metaData;
        if ((metaData = rs.getMetaData()).getColumnCount() == 0) {
            return false;
        }
        String[] colNames = new String[metaData.getColumnCount()];
        for (int idx = 1; idx <= colNames.length; idx++) {
            colNames[idx - 1] = metaData.getColumnName(idx);
        }
        int length = colNames.length;
        ArrayList<Object[]> values = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[length];
            for (int idx = 1; idx <= length; idx++) {
                row[idx - 1] = Utils.unwrap(rs.getObject(idx));
            }
            values.add(row);
        }
        // The reader indexes the buffered rows by zero-based row and column.
        return this.fillDynamic(binding, writer, (row, column) -> values.get(row)[column], values.size(), length, colNames);
    }

    /**
     * The block width comes from the first row. An empty array, or an empty first row, writes
     * nothing and returns false.
     */
    public final boolean fillFromArray(BiConsumer<SheetWriter.Cell, Object> writer, TagBinding binding, Object[][] values) {
        int firstRowLen;
        if ((firstRowLen = values.length > 0 ? values[0].length : 0) == 0) {
            return false;
        }
        int rows = values.length;
        String[] header = null;
        int offset;
        // With the header option, row 0 becomes the column names, with null becoming "". The data
        // then has length-1 rows, and the reader adds offset 1, so a 4×3 array yields three data
        // rows.
        if (binding.tag.hasArg("header") && values.length > 0 && firstRowLen > 0) {
            rows = values.length - 1;
            header = new String[firstRowLen];
            for (int idx = 0; idx < firstRowLen; idx++) {
                Object val = Utils.unwrap(values[0][idx]);
                header[idx] = val == null ? "" : val.toString();
            }
            offset = 1;
        } else {
            offset = 0;
        }
        return this.fillDynamic(binding, writer, (row, column) -> Utils.unwrap(values[row + offset][column]), rows, firstRowLen, header);
    }

    /**
     * Pushes everything below area down by count rows, beginning at firstRow: tables, names,
     * formulas, repeated rows, anchors, cell rows (whose cells carry their validations along) and
     * tracked cell ranges. A count of zero or less is rejected. Blocks below that reach beyond the
     * area's columns are shifted separately so that their full width moves.
     */
    private void shiftRows(DocumentEntry sheet, CellRange area, ArrayList<Formula> cellFormulas, ArrayList<RepeatedRow> relations,
                           ArrayList<ControlAnchor> links, SheetWriter.Row row, int count, int firstRow) {
        if (count <= 0) {
            throw new IllegalArgumentException("Count must be > 0");
        }
        this.tables.clear();
        this.textFields.clear();
        this.pendingRanges.clear();
        SheetWriter writer = this.sheetState(sheet);
        for (SpreadsheetTable tbl : writer.tableList.getSorted()) {
            // Only tables in the same sheet part as the area and lying below it are moved.
            if (tbl.tablePart == area.sheet && tbl.tableRange.isBelow(area)) {
                this.tables.add(tbl);
            }
        }
        NamedRange lowestWholeRow = null;
        // Names below the area are moved unless they span whole columns. Among whole-row names,
        // the one starting highest is remembered.
        for (NamedRange field : this.sheetContext.getFormulas(sheet).getSorted()) {
            if (field.range.isBelow(area) && !field.range.wholeColumns) {
                if (field.range.wholeRows && (lowestWholeRow == null || lowestWholeRow.range.startRow > field.range.startRow)) {
                    lowestWholeRow = field;
                }
                this.textFields.add(field);
            }
        }
        int lastRow = writer.lastRow().index;
        StringBuilder sb = this.refBuilder;
        // Each range is captured as a new CellRange parsed from its reference text before the
        // shifts below change it. Ranges starting at or below the highest whole-row name are
        // skipped, apart from that name itself.
        for (SpreadsheetTable tbl : this.tables) {
            CellRange tableRange = tbl.tableRange;
            sb.setLength(0);
            tableRange.appendTo(sb);
            if (lowestWholeRow != null && tableRange.startRow >= lowestWholeRow.range.startRow) {
                continue;
            }
            this.pendingRanges.add(CellRange.parseRange(tableRange.sheet, sb.toString()));
        }
        for (NamedRange field : this.textFields) {
            CellRange fieldRange = field.range;
            sb.setLength(0);
            fieldRange.appendTo(sb);
            if (lowestWholeRow != null && fieldRange.startRow >= lowestWholeRow.range.startRow && field != lowestWholeRow) {
                continue;
            }
            this.pendingRanges.add(CellRange.parseRange(fieldRange.sheet, sb.toString()));
        }
        this.touchedCells.clear();
        // Formulas that do not refer to the area are adjusted for the inserted rows and recorded
        // in touchedCells.
        for (Formula formula : cellFormulas) {
            if (!formula.refersTo(area)) {
                formula.onRowsInserted(area, count);
                this.touchedCells.add(formula);
            }
        }
        for (RepeatedRow relation : relations) {
            if (relation.rowRef.isBelow(area)) {
                relation.rowRef.expandRows(count);
            }
        }
        for (ControlAnchor anchor : links) {
            if (anchor.fromCells != null && anchor.fromCells.isBelow(area)) {
                anchor.fromCells.expandRows(count);
                anchor.moved = true;
            }
            if (anchor.toCells != null && anchor.toCells.isBelow(area)) {
                anchor.toCells.expandRows(count);
                anchor.moved = true;
            }
        }
        for (SpreadsheetTable tbl : this.tables) {
            if (count > 0) {
                tbl.tableRange.expandRows(count);
                tbl.updateRef();
            }
        }
        for (NamedRange field : this.textFields) {
            field.shiftRow(count);
        }
        // Marks the lower bound of what the observers may shift: each block passes the start of
        // the block below it, and the last block passes Integer.MAX_VALUE.
        int nextStart = Integer.MAX_VALUE;
        if (!this.pendingRanges.isEmpty()) {
            this.sortedRanges.clear();
            this.seenRanges.clear();
            this.pendingRanges.sort(RANGE_ORDER);
            // group row-overlapping ranges and widen them to cover the inserted area
            for (int current = 0; current < this.pendingRanges.size(); current++) {
                CellRange candidate = this.pendingRanges.get(current);
                int before;
                for (before = current - 1; before >= 0 && this.pendingRanges.get(before).overlapsRows(candidate); before--) {}
                int after;
                for (after = current + 1; after < this.pendingRanges.size() && this.pendingRanges.get(after).overlapsRows(candidate); after++) {}
                CellRange block;
                if (((block = before == current - 1 && after == current + 1 ? candidate
                        : CellRange.union(this.pendingRanges.subList(before + 1, after), true)).startColumn < area.startColumn
                        || block.endColumn > area.endColumn) && this.seenRanges.add(block)) {
                    int min = Math.min(block.startColumn, area.startColumn);
                    int max = Math.max(block.endColumn, area.endColumn);
                    if (block.startColumn != min && min != -1 || block.endColumn != max && max != -1) {
                        this.sortedRanges.add(new CellRange(block.sheet, CellRange.columnName(min), block.startRow, CellRange.columnName(max), block.endRow));
                    } else {
                        this.sortedRanges.add(block);
                    }
                }
            }
            // Blocks are shifted from the bottom up. Each one moves rows from its start to
            // lastRow, and lastRow then drops to just above it. With blocks at rows 20 and 10 and
            // a last row of 30, rows 20–30 move first, then rows 10–19, then the area's rows from
            // firstRow to 9.
            for (int idx = this.sortedRanges.size() - 1; idx >= 0; idx--) {
                CellRange block = this.sortedRanges.get(idx);
                this.shiftRange(block, row, block.startRow, lastRow, count);
                for (SheetRefUpdater observer : this.observers) {
                    observer.shiftReferences(sheet, block, block.startRow, nextStart, count);
                }
                nextStart = lastRow = block.startRow - 1;
            }
        }
        // The area's own columns are shifted over whatever rows are left above the lowest block
        // start.
        if (lastRow >= firstRow) {
            this.shiftRange(area, row, firstRow, lastRow, count);
        }
        for (SheetRefUpdater observer : this.observers) {
            observer.shiftReferences(sheet, area, firstRow, nextStart, count);
        }
        // The pivot registry is told about the shift through onCellsDeleted, called with the
        // positive count.
        this.mergeTracker.onCellsDeleted(sheet, area, count);
    }

    /**
     * Repeats a column range batchSize times to the right. Copy k starts k*columnCount() columns
     * later, and results[k-1] describes it. A batchSize of 0 clears the tags instead, and returns
     * an empty array.
     */
    public final FillResult[] fillRowsOnly(TagBinding[] tags, SheetWriter writer, CellRange original, int batchSize) {
        DocumentEntry sheet = writer.part;
        int startRow = writer.firstRow().index;
        int endRow = writer.lastRow().index;
        boolean isFullRow = original.startRow <= startRow && original.endRow >= endRow;
        if (batchSize == 0) {
            for (int idx = 0; idx < tags.length; idx++) {
                tags[idx].replace("");
            }
            XmlElement cols = writer.part.getTree().getChild(SpreadsheetTags.columns);
            // When the range spans every used row, the column definitions overlapping its columns
            // are split and marked hidden. For example a definition for columns 2–6
            // with the range at columns 3–4 becomes 2, then 3–4 hidden, then 5–6. Definitions
            // already hidden are skipped, and the scan stops at the first definition starting past
            // the range.
            if (isFullRow && cols != null) {
                ArrayList<RowSpan> spans = new ArrayList<>(2);
                for (XmlElement col : cols.getChildren()) {
                    String min = col.getAttributeValue(SpreadsheetTags.min);
                    String max = col.getAttributeValue(SpreadsheetTags.max);
                    String hidden = col.getAttributeValue(SpreadsheetTags.hidden);
                    if (min.isEmpty() || max.isEmpty() || XmlUtils.isTrueValue(hidden)) {
                        continue;
                    }
                    int minNum = XmlUtils.parseDecimal(min);
                    int maxNum = XmlUtils.parseDecimal(max);
                    if (original.startColumn + 1 <= maxNum && original.endColumn + 1 >= minNum) {
                        spans.add(new RowSpan(col, minNum, maxNum));
                        continue;
                    }
                    if (minNum > original.endColumn + 1) {
                        break;
                    }
                }
                // split the column definitions so only the removed columns get hidden
                for (RowSpan span : spans) {
                    if (span.startRow < original.startColumn + 1) {
                        XmlElement before = new XmlElement(span.element);
                        span.element.insertBefore(before);
                        before.setAttribute(SpreadsheetTags.max, Integer.toString(original.startColumn));
                        span.element.setAttribute(SpreadsheetTags.min, Integer.toString(original.startColumn + 1));
                    }
                    if (span.endRow > original.endColumn + 1) {
                        XmlElement after = new XmlElement(span.element);
                        span.element.insertAfter(after);
                        after.setAttribute(SpreadsheetTags.min, Integer.toString(original.endColumn + 2));
                        span.element.setAttribute(SpreadsheetTags.max, Integer.toString(original.endColumn + 1));
                    }
                    span.element.setAttribute(SpreadsheetTags.hidden, "1");
                }
            }
            return new FillResult[0];
        }
        ArrayList<Formula> cellFormulas = this.sheetContext.getCellFormulas(sheet);
        ArrayList<RepeatedRow> tableFormulas = this.sheetContext.getRelations(sheet);
        ArrayList<DataValidationWriter> commands = this.sheetContext.getCellRefs(sheet);
        ArrayList<ControlAnchor> links = this.sheetContext.getLinks(sheet);
        // Worked example: a two-column range C:D repeated three times gives columnShift 4.
        // insertRows then receives count 5, so four columns are inserted.
        int columnShift = (batchSize - 1) * original.columnCount();
        // insertRows may widen the range's rows, so target, not original, is used from here on.
        CellRange target = batchSize > 1 ? this.insertRows(writer, original, cellFormulas, tableFormulas, commands, links, columnShift + 1) : original;
        SpreadsheetTable first = tags[0].getCellTable();
        // A table is used only when every tag sits in the same table.
        SpreadsheetTable table = first != null && Arrays.stream(tags).allMatch(tag -> tag.getCellTable() == first) ? first : null;
        FillResult[] results = new FillResult[batchSize - 1];
        SpreadsheetTable[] noTables = new SpreadsheetTable[0];
        NamedRange[] noFields = new NamedRange[0];
        ArrayList<CellRangeIndex.CellEntry> cellsInside = this.rangeTracker.findCellsWithin(target, writer.part);
        // Tracked ranges crossing the target but not inside it, and ending right of its first
        // column, are adjusted instead of copied.
        CellRangeIndex.CellEntry[] cellsOverlapping = this.rangeTracker.findCellsOverlapping(target, writer.part).stream()
                .filter(entry -> !cellsInside.contains(entry))
                .filter(entry -> entry.range.endColumn > target.startColumn)
                .toArray(size -> new CellRangeIndex.CellEntry[size]);
        NamedRange[] fields = collectFields(tags, target);
        boolean hasPivot = this.mergeTracker.hasPivotOnSheet(sheet);
        SheetWriter.Row cursor = null;
        // An entry starting at or before the target's first column grows by columnShift. An entry
        // starting inside the target, on or below its first row, moves right by columnShift, after
        // its first cell has been removed from the row.
        for (CellRangeIndex.CellEntry entry : cellsOverlapping) {
            CellRange entryRange;
            if ((entryRange = entry.range).startColumn <= target.startColumn) {
                entryRange.grow(0, columnShift);
            } else if (entryRange.startRow >= target.startRow && entryRange.startColumn >= target.startColumn) {
                SheetWriter.Row found;
                if ((found = writer.rowNear(cursor, entryRange.startRow)) != null) {
                    cursor = found;
                    found.removeCells(entryRange.startColumn, entryRange.startColumn);
                }
                entryRange.shiftColumns(columnShift);
            }
            entry.updateRangeAttr();
        }
        // The tracked ranges inside the target are copied once for each copy; every result has
        // first set to true and hasPivot as last.
        for (int idx = 0; idx < results.length; idx++) {
            int offset = (idx + 1) * target.columnCount();
            this.rangeTracker.copyCells(cellsInside, offset, 0);
            results[idx] = new FillResult(null, true, hasPivot, target.offsetColumns(offset), table, noTables, fields, noFields);
        }
        if (batchSize != 1) {
            int shift = (batchSize - 1) * target.columnCount();
            for (int idx = 0; idx < fields.length; idx++) {
                fields[idx].shiftCell(0, shift);
            }
            // New table columns are named after the header cell at the target's first column when
            // it has text. Otherwise they are named ColumnN, counting on from the table's current
            // column count.
            if (table != null) {
                CellRange tr;
                String[] newColumns = new String[(tr = table.tableRange).columnCount() + shift];
                SheetWriter.Row headerRow;
                if ((headerRow = writer.rowNear(tags[0].cell.row, tr.startRow)) == null) {
                    throw new IllegalArgumentException(new StringBuilder("Unable to find row: ").append(tr.startRow).toString());
                }
                int tableEdgeOffset = target.startColumn - tr.startColumn;
                SheetWriter.Cell headerCell;
                String headerValue = (headerCell = headerRow.findCell(target.startColumn)) != null ? this.cellWriter.getCellText(headerCell) : null;
                for (int shiftIndex = 1; shiftIndex <= shift; shiftIndex++) {
                    newColumns[tableEdgeOffset + shiftIndex] = headerValue != null ? headerValue
                            : new StringBuilder("Column").append(shiftIndex + tr.columnCount()).toString();
                }
                table.insertColumns(tableEdgeOffset, shift, newColumns, this.sheetContext);
            }
            for (SheetRefUpdater observer : this.observers) {
                observer.applyShift(sheet, target, 0, shift);
            }
        }
        return results;
    }

    /**
     * Inserts count-1 columns to the right of range and repeats the range's cells into them; the
     * widened range is returned. If the range does not cover every used row, its rows are first
     * widened until no table, repeating row, name or tracked range to its right crosses its top or
     * bottom edge. This lets whole blocks move sideways together.
     */
    private CellRange insertRows(SheetWriter writer, CellRange range, ArrayList<Formula> formulas, ArrayList<RepeatedRow> relations,
                                 ArrayList<DataValidationWriter> validations, ArrayList<ControlAnchor> links, int count) {
        int shift = count - 1;
        int startRow = range.startRow;
        int endRow = range.endRow;
        int startRowIdx = writer.firstRow().index;
        int endRowIdx = writer.lastRow().index;
        boolean isFullRow = range.startRow <= startRowIdx && range.endRow >= endRowIdx;
        XmlElement root;
        // Only the dimension reference widens here; autoFilter moves only when rows are added.
        shiftRowAttrs(root = writer.part.getTree(), 0, count - 1);
        ArrayList<SpreadsheetTable> sheetTables = writer.tableList.getSorted();
        ArrayList<SheetTemplater> sections = writer.sheetParts.tables;
        NamedList<NamedRange> fieldMap = this.sheetContext.getFormulas(range.sheet);
        if (!isFullRow) {
            this.pendingRanges.clear();
            for (SpreadsheetTable tbl : sheetTables) {
                this.pendingRanges.add(tbl.tableRange);
            }
            for (SheetTemplater section : sections) {
                for (SheetTemplater.Section child : section.sections) {
                    if (child instanceof SheetTemplater.RepeatingRow) {
                        this.pendingRanges.add(((SheetTemplater.RepeatingRow) child).syncRange());
                    }
                }
            }
            for (NamedRange field : fieldMap.getSorted()) {
                this.pendingRanges.add(field.range);
            }
            CellRangeIndex index = this.rangeTracker;
            CellRangeIndex.SheetIndex sheetIndex;
            if (index.count != 0 && (sheetIndex = index.sheetIndexes.get(range.sheet)) != null) {
                for (CellRangeIndex.CellEntry entry : sheetIndex.cells) {
                    this.pendingRanges.add(entry.range);
                }
            }
            // widen the row band until no range beside it crosses its border
            for (boolean found = true; found; found = range.startRow != startRow || range.endRow != endRow) {
                range = new CellRange(range.sheet, range.startColumnLabel, startRow, range.endColumnLabel, endRow);
                for (int idx = 0; idx < this.pendingRanges.size(); idx++) {
                    CellRange other;
                    if ((other = this.pendingRanges.get(idx)).isAbove(range)) {
                        startRow = Math.min(other.startRow, startRow);
                        endRow = Math.max(other.endRow, endRow);
                    }
                }
            }
            isFullRow = range.startRow <= startRowIdx && range.endRow >= endRowIdx;
        }
        XmlElement cols;
        // When the band covers all used rows, column definitions are changed as well. Definitions
        // overlapping the range's columns (1-based) are extended or repeated, and the definitions
        // after them are moved by shift.
        if (isFullRow && (cols = root.getChild(SpreadsheetTags.columns)) != null) {
            ArrayList<RowSpan> spans = new ArrayList<>(2);
            XmlElement following = null;
            for (XmlElement col : cols.getChildren()) {
                String min = col.getAttributeValue(SpreadsheetTags.min);
                String max = col.getAttributeValue(SpreadsheetTags.max);
                if (min.isEmpty() || max.isEmpty()) {
                    continue;
                }
                int minNum = XmlUtils.parseDecimal(min);
                int maxNum = XmlUtils.parseDecimal(max);
                if (range.startColumn + 1 <= maxNum && range.endColumn + 1 >= minNum) {
                    spans.add(new RowSpan(col, minNum, maxNum));
                    continue;
                }
                if (minNum > range.endColumn) {
                    following = col;
                    break;
                }
            }
            if (!spans.isEmpty()) {
                RowSpan last = spans.get(spans.size() - 1);
                // A single matching definition simply gains shift columns at its end. Several
                // definitions are copied once per repeat, each copy starting right after the
                // previous one ends.
                if (spans.size() == 1) {
                    last.element.setAttribute(SpreadsheetTags.max, this.columnName(last.endRow + shift));
                    following = last.element.getNextSibling();
                } else {
                    int previousEnd = range.endColumn + 1;
                    XmlElement anchor = last.element;
                    int repeats = shift / range.columnCount();
                    for (int rep = 0; rep < repeats; rep++) {
                        int offset = range.columnCount() * (rep + 1);
                        for (int idx = 0; idx < spans.size(); idx++) {
                            RowSpan span = spans.get(idx);
                            XmlElement copy = new XmlElement(span.element);
                            anchor.insertAfter(copy);
                            anchor = copy;
                            copy.setAttribute(SpreadsheetTags.min, this.columnName(previousEnd + 1));
                            anchor.setAttribute(SpreadsheetTags.max, this.columnName(span.endRow + offset));
                            previousEnd = span.endRow + offset;
                        }
                    }
                    following = anchor.getNextSibling();
                }
            }
            // Later definitions move right by shift. The walk stops at a definition with no max,
            // or one whose new max would reach 16384; in that case its min has already been moved
            // but its max has not.
            while (following != null) {
                String min = following.getAttributeValue(SpreadsheetTags.min);
                String max = following.getAttributeValue(SpreadsheetTags.max);
                following.setAttribute(SpreadsheetTags.min, this.columnName(XmlUtils.parseDecimal(min) + shift));
                if (!max.isEmpty()) {
                    int newMax;
                    if ((newMax = XmlUtils.parseDecimal(max) + shift) < 16384) {
                        following.setAttribute(SpreadsheetTags.max, this.columnName(newMax));
                        following = following.getNextSibling();
                        continue;
                    }
                }
                following = null;
            }
        }
        for (SpreadsheetTable tbl : sheetTables) {
            if (tbl.tablePart == range.sheet && tbl.tableRange.isAbove(range) && shift > 0) {
                tbl.tableRange.shiftColumns(shift);
                tbl.updateRef();
            }
        }
        // Names to the right move; names that overlap the range without lying inside it grow by
        // shift columns.
        for (NamedRange field : fieldMap.getSorted()) {
            if (field.range.isAbove(range)) {
                field.dirty = true;
                field.range.shiftColumns(shift);
                continue;
            }
            if (field.range.overlaps(range) && !range.containsRange(field.range)) {
                field.shiftCell(0, shift);
            }
        }
        // Formulas that refer to the range are told columns were inserted; all others receive
        // onColumnsRemoved.
        for (Formula formula : formulas) {
            if (formula.refersTo(range)) {
                formula.onColumnsInserted(range, shift);
                continue;
            }
            formula.onColumnsRemoved(range, shift);
        }
        for (RepeatedRow relation : relations) {
            if (relation.rowRef.isAbove(range)) {
                relation.rowRef.shiftColumns(shift);
                continue;
            }
            if (!relation.rowRef.overlaps(range) && !range.containsRange(relation.rowRef)) {
                continue;
            }
            relation.rowRef.grow(0, shift);
        }
        for (DataValidationWriter validation : validations) {
            validation.onDelete(range, shift);
        }
        for (ControlAnchor anchor : links) {
            if (anchor.fromCells != null && anchor.fromCells.isAbove(range)) {
                anchor.fromCells.shiftColumns(shift);
                anchor.moved = true;
            }
            if (anchor.toCells != null && anchor.toCells.isAbove(range)) {
                anchor.toCells.shiftColumns(shift);
                anchor.moved = true;
            }
        }
        // Must run after the references above are updated, because it physically moves and copies
        // the cells those references point to.
        this.shiftCells(range, shift);
        // The number of range-width copies; shift 4 over a two-column range gives 2.
        int multiple = shift / range.columnCount();
        int relCount = relations.size();
        for (int idx = 0; idx < relCount; idx++) {
            RepeatedRow relation;
            if ((relation = relations.get(idx)).rowRef.containsRange(range)) {
                if (relation.rowRef.columnCount() == range.columnCount() && relation.expressions.length == 0) {
                    relation.rowRef.grow(0, shift);
                } else {
                    relation.expandRows(multiple - 1, range.columnCount(), relations, this.sheetContext);
                }
            }
        }
        this.rangeTracker.shiftCells(range, shift);
        this.mergeTracker.onCellsMoved(range.sheet, range, shift);
        // pendingRanges is cleared so it does not keep references to the sheet's ranges after the
        // call.
        this.pendingRanges.clear();
        return range;
    }

    /**
     * Grows the end of the autoFilter reference by rows, but only when rows are added, and grows
     * the end of the dimension reference by rows and columns.
     */
    private static void shiftRowAttrs(XmlElement root, int rows, int columns) {
        if (rows > 0) {
            shiftRefAttr(SpreadsheetTags.autoFilter, root, rows, 0);
        }
        shiftRefAttr(SpreadsheetTags.dimension, root, rows, columns);
    }

    /**
     * Moves only the end point of the element's ref, with the row capped at 1048576; for example
     * A1:F20 with 4 rows and 2 columns becomes A1:H24. A missing element, an empty ref, a
     * single-cell ref or an unparsable end point leaves the element unchanged.
     */
    private static void shiftRefAttr(InternedKey key, XmlElement root, int rows, int columns) {
        XmlElement element;
        if ((element = root.getChild(key)) == null) {
            return;
        }
        String ref;
        if ((ref = element.getAttributeValue(SpreadsheetTags.ref)).isEmpty()) {
            return;
        }
        String[] parts;
        if ((parts = Utils.splitOn(ref, ':')).length != 2) {
            return;
        }
        CellRange.CellPoint end;
        if ((end = CellRange.parsePoint(parts[1])) == null) {
            return;
        }
        String col = CellRange.columnName(end.column + columns);
        int row = Math.min(end.row + rows, 1048576);
        element.setAttribute(SpreadsheetTags.ref, parts[0] + ":" + col + row);
    }

    private void shiftCells(CellRange range, int amount) {
        SheetWriter writer = this.sheetState(range.sheet);
        int multiple = amount / range.columnCount();
        for (SheetWriter.Row row = writer.rowAt(range.startRow); row != null && row.index <= range.endRow; row = row.next) {
            int shift = range.columnCount() * multiple;
            String[] spans;
            int endIndex;
            if (row.spans != null && (endIndex = (spans = Utils.splitOn(row.spans, ':')).length == 2
                    ? XmlUtils.parseDigitsRange(0, spans[1], spans[1].length()) : -1) >= 0) {
                row.spans = spans[0] + ":" + (endIndex + shift);
            }
            int index;
            if ((index = row.indexOfCellAtOrAfter(range.startColumn)) != -1) {
                int countAfter = row.cells.size();
                for (int i = index; i < countAfter; i++) {
                    if (row.cells.get(i).column > range.endColumn) {
                        countAfter = i;
                        break;
                    }
                }
                // Cells after the range move first, so the copies inserted below never share a
                // column with a moved cell.
                for (int i = countAfter; i < row.cells.size(); i++) {
                    SheetWriter.Cell cell = row.cells.get(i);
                    cell.column += shift;
                    if (cell.dataLinks != null) {
                        for (SheetTableWriter.RowEntry link : cell.dataLinks) {
                            link.shift(0, shift);
                        }
                    }
                    if (cell.drawingAnchors != null) {
                        for (SheetTemplater.Section anchor : cell.drawingAnchors) {
                            anchor.shift(range, 0, shift);
                        }
                    }
                }
                if (countAfter != index) {
                    // repeat the cells of the range once per inserted batch
                    for (int rep = 0; rep < multiple; rep++) {
                        for (int i = index; i < countAfter; i++) {
                            SheetWriter.Cell source = row.cells.get(i);
                            int column = source.column + range.columnCount() * (rep + 1);
                            if (row.cells == null) {
                                row.cells = new ArrayList<>(2);
                            }
                            SheetWriter.Cell copy = new SheetWriter.Cell(row, column, source);
                            row.sheet.copyCell(copy, source, range, null);
                            row.cells.add(copy);
                        }
                    }
                    // The copies were appended at the end of the list, so the cells are sorted
                    // back into column order.
                    row.cells.sort(SheetWriter.columnOrder);
                }
            }
        }
    }

    /**
     * Moves rows startRowIdx through endRowIndex within queue's columns by deltaRows. The tracked
     * ranges are resized before the writer moves the rows.
     */
    private void shiftRange(CellRange queue, SheetWriter.Row row, int startRowIdx, int endRowIndex, int deltaRows) {
        SheetWriter writer = this.sheetState(queue.sheet);
        this.rangeTracker.resizeRange(queue, startRowIdx, endRowIndex, deltaRows);
        writer.shiftRows(queue, row, startRowIdx, endRowIndex, deltaRows);
    }

    /**
     * Only the observers are told about the rename; sheet cells are not touched here.
     */
    public final void replaceText(String old, String value) {
        for (SheetRefUpdater observer : this.observers) {
            observer.renameReferences(old, value);
        }
    }

    public final void finalizeSheets(boolean fixColumnNames) {
        try {
            if (false) {
                throw (IOException) null;
            }
            for (SheetWriter writer : this.sheetStates.values()) {
                // For every table whose columns changed, repeated column names are replaced by the
                // first ColumnN, counting from seen.size()+1, that is not taken, and the matching
                // header cell gets the same value. For example [A, B, A] renames the third column
                // Column3.
                if (fixColumnNames) {
                    for (SpreadsheetTable tbl : writer.tableList.getSorted()) {
                        XmlElement tableColumns;
                        if (tbl.renamed && (tableColumns = tbl.tableElement.getChild(SpreadsheetTags.tableColumns)) != null) {
                            HashSet<String> seen = new HashSet<>();
                            SheetWriter.Row headerRow = null;
                            for (XmlElement column : tableColumns.getChildren()) {
                                if (!seen.add(column.getAttributeValue(SpreadsheetTags.name))) {
                                    int next = seen.size() + 1;
                                    String generated;
                                    do {
                                        generated = new StringBuilder("Column").append(next++).toString();
                                    } while (!seen.add(generated));
                                    column.setAttribute(SpreadsheetTags.name, generated);
                                    SheetWriter.Cell headerCell;
                                    if ((headerCell = (headerRow = writer.rowNear(headerRow, tbl.tableRange.startRow))
                                            .findCell(tbl.tableRange.startColumn + seen.size() - 1)) != null) {
                                        this.cellWriter.setCellValue(headerCell, (Object) generated);
                                    }
                                    tbl.dirty = true;
                                }
                            }
                            tbl.renamed = false;
                        }
                    }
                }
                // Each sheet's parts are finalized after its tables. An IOException is rethrown
                // unchecked, and any other checked exception is wrapped in RuntimeException.
                writer.finalizeParts();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Observers are flushed once, after every sheet is finalized.
        for (SheetRefUpdater observer : this.observers) {
            observer.flush();
        }
    }

    /**
     * Gathers the hooks of all tag cells, each counted once, that lie inside the range without
     * being the range itself. EMPTY_FIELDS is returned when there are none.
     */
    private static NamedRange[] collectFields(TagBinding[] tags, CellRange range) {
        HashSet<NamedRange> seen = new HashSet<>(0);
        ArrayList<NamedRange> list = new ArrayList<>(0);
        for (int iOuter = 0; iOuter < tags.length; iOuter++) {
            TagBinding tag;
            if ((tag = tags[iOuter]).cell != null && tag.cell.rangeHookList != null) {
                NamedRange[] hooks = tag.cell.rangeHookList;
                for (int iInner = 0; iInner < hooks.length; iInner++) {
                    NamedRange hook = hooks[iInner];
                    if (seen.add(hook) && range.containsRange(hook.range) && !range.sameAs(hook.range)) {
                        list.add(hook);
                    }
                }
            }
        }
        if (list.isEmpty()) {
            return EMPTY_FIELDS;
        }
        return list.toArray(EMPTY_FIELDS);
    }

    /**
     * Describes one produced copy. fillRange sets first to hasDependents and last to hasPivot,
     * while fillRowsOnly sets first to true. cellRefs is set only for the removal result, and
     * fieldsAfter carries the copied names for that copy.
     */
    public static final class FillResult {
        public final ArrayList<SheetWriter.Cell> cellRefs;
        public final boolean first;
        public final boolean last;
        public final CellRange range;
        public final SpreadsheetTable table;
        public final SpreadsheetTable[] tables;
        public final NamedRange[] fields;
        public final NamedRange[] fieldsAfter;

        public FillResult(ArrayList<SheetWriter.Cell> cellRefs, boolean first, boolean last, CellRange range, SpreadsheetTable table, SpreadsheetTable[] tables, NamedRange[] fields, NamedRange[] fieldsAfter) {
            this.cellRefs = cellRefs;
            this.first = first;
            this.last = last;
            this.range = range;
            this.table = table;
            this.tables = tables;
            this.fields = fields;
            this.fieldsAfter = fieldsAfter;
        }
    }

    /**
     * Pairs a template row, which may be null, with its sheet row index. lowIndex and highIndex
     * are inclusive indexes into the row's cell list, set by refresh and left at 0 for a row
     * without cells.
     */
    static final class CellSlot {
        public final SheetWriter.Row segment;
        public final int rowIndex;
        int lowIndex = 0;
        int highIndex = 0;

        public CellSlot(SheetWriter.Row segment, int rowIndex) {
            this.segment = segment;
            this.rowIndex = rowIndex;
        }

        /**
         * Example: cells at columns 0, 2, 3 and 7 with range C:D (columns 2–3) give lowIndex 1 and
         * highIndex 2.
         */
        public final void refresh(CellRange range) {
            if (this.segment != null && this.segment.cells != null && this.segment.cells.size() > 0) {
                this.lowIndex = this.segment.indexOfCellAtOrAfter(range.startColumn);
                this.highIndex = this.lowIndex;
                while (this.highIndex + 1 < this.segment.cells.size() && this.segment.cells.get(this.highIndex + 1).column <= range.endColumn) {
                    this.highIndex++;
                }
            }
        }
    }

    /**
     * A column definition element with its parsed min and max attributes, stored in startRow and
     * endRow.
     */
    static final class RowSpan {
        public final XmlElement element;
        public final int startRow;
        public final int endRow;

        private RowSpan(XmlElement element, int startRow, int endRow) {
            this.element = element;
            this.startRow = startRow;
            this.endRow = endRow;
        }
    }

    /**
     * Supplies the block's values by zero-based row and column; row 0 is the first data row, after
     * any header taken from the source.
     */
    interface ValueReader {
        Object read(int row, int column);
    }
}
