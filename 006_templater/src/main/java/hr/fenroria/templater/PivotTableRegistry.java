/*
 * Finds every pivot table linked from a worksheet's relationships, pairs it with its cache
 * definition and keeps the resulting PivotTable list. Row insertions, row deletions and column
 * moves on a sheet are then copied into each pivot's location ref and source ref attributes.
 * loadPivotTables must run first, because the hooks and queries only walk the list it fills. All
 * pivot tables share one scratch builder for formatting ranges.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

final class PivotTableRegistry {
    private final OpcPackage workbookPackage;
    private final WorkbookReader resolver;
    /**
     * Pivot table parts keyed by their name field, which is matched against file names taken
     * from relationship targets.
     */
    private final HashMap<String, DocumentEntry> tablesByName = new HashMap<>();
    private final HashMap<String, DocumentEntry> cachesByName = new HashMap<>();
    final ArrayList<PivotTable> pivotTables = new ArrayList<>();
    private final StringBuilder scratch = new StringBuilder();
    public PivotTableRegistry(OpcPackage workbookPackage, WorkbookReader resolver) {
        this.workbookPackage = workbookPackage;
        this.resolver = resolver;
    }
    /**
     * Entries sharing a key overwrite each other, so the last one in the input wins.
     */
    private static void indexByName(HashMap<String, DocumentEntry> out, ArrayList<DocumentEntry> input) {
        for (DocumentEntry doc : input) {
            out.put(doc.name, doc);
        }
    }
    /**
     * Worksheets without a relationships part are skipped, and only pivotTable relationships are
     * followed. Each target's file name must match a loaded pivot table part. The table's cacheId
     * is resolved through the reader to a path whose file name must match a loaded cache
     * definition. A missing table or cache throws IllegalArgumentException.
     */
    public final void loadPivotTables(ArrayList<DocumentEntry> worksheets, ArrayList<DocumentEntry> pivotTablesEntries, ArrayList<DocumentEntry> pivotCacheEntries) {
        indexByName(tablesByName, pivotTablesEntries);
        indexByName(cachesByName, pivotCacheEntries);
        String relationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";
        for (DocumentEntry worksheet : worksheets) {
            DocumentEntry relsPart = workbookPackage.getRelsPart(worksheet.path);
            if (relsPart == null) {
                continue;
            }
            for (XmlElement relationship : relsPart.getTree().getChildren()) {
                if (!relationType.equals(relationship.getAttributeValue(OpcPackage.typeAttribute))) {
                    continue;
                }
                String pivotTableId = Utils.getFileName(relationship.getAttributeValue(OpcPackage.targetAttribute));
                DocumentEntry table;
                if ((table = tablesByName.get(pivotTableId)) == null) {
                    throw new IllegalArgumentException("Can't find table " + pivotTableId);
                }
                XmlElement tableData = table.getTree();
                String cacheRelationId = tableData.getAttributeValue(SpreadsheetTags.cacheId);
                String cacheFileName = Utils.getFileName(resolver.getPivotCacheId(cacheRelationId));
                DocumentEntry cacheDefinition;
                if ((cacheDefinition = cachesByName.get(cacheFileName)) == null) {
                    throw new IllegalArgumentException("Unable to find pivot cache: " + cacheFileName);
                }
                // The sheet lookup is delegated to the reader, so source sheets are resolved by
                // name when each PivotTable is built.
                pivotTables.add(new PivotTable(worksheet, table, cacheDefinition, sheetName -> resolver.getSheetPart(sheetName), scratch));
            }
        }
    }
    /**
     * The source range is grown within bounds by rowOffset, and the location is expanded by
     * rowOffset + 1. Each changed range is formatted and written straight back into its ref
     * attribute.
     */
    public final void onCellsInserted(DocumentEntry inserrtedAt, CellRange sourceRowsRange, int rowOffset) {
        for (PivotTable table : pivotTables) {
            // usesSourcePart being true guarantees sourceRange is non-null before overlaps is
            // called.
            if (table.usesSourcePart(inserrtedAt) && table.sourceRange.overlaps(sourceRowsRange)) {
                table.sourceRange.growBounded(rowOffset, 0);
                table.cacheSource.setAttribute(SpreadsheetTags.ref, table.formatRange(table.sourceRange));
            }
            if (inserrtedAt == table.sheetPart && table.locationRange.overlaps(sourceRowsRange)) {
                table.locationRange.expandRows(rowOffset + 1);
                table.locationNode.setAttribute(SpreadsheetTags.ref, table.formatRange(table.locationRange));
            }
        }
    }
    /**
     * Only ranges lying below the deleted range are adjusted, both by expandRows with the same
     * rowOffset, and each is written back to its ref attribute.
     */
    public final void onCellsDeleted(DocumentEntry sheetEntry, CellRange deletedRange, int rowOffset) {
        for (PivotTable table : pivotTables) {
            if (table.usesSourcePart(sheetEntry) && table.sourceRange.isBelow(deletedRange)) {
                table.sourceRange.expandRows(rowOffset);
                table.cacheSource.setAttribute(SpreadsheetTags.ref, table.formatRange(table.sourceRange));
            }
            if (sheetEntry == table.sheetPart && table.locationRange.isBelow(deletedRange)) {
                table.locationRange.expandRows(rowOffset);
                table.locationNode.setAttribute(SpreadsheetTags.ref, table.formatRange(table.locationRange));
            }
        }
    }
    /**
     * The source range and the location are shifted when they lie right of the moved range
     * (isAbove). Both move by columnOffset and are written back.
     */
    public final void onCellsMoved(DocumentEntry sheet, CellRange movedRange, int columnOffset) {
        for (PivotTable table : pivotTables) {
            if (table.usesSourcePart(sheet) && table.sourceRange.isAbove(movedRange)) {
                table.sourceRange.shiftColumns(columnOffset);
                table.cacheSource.setAttribute(SpreadsheetTags.ref, table.formatRange(table.sourceRange));
            }
            if (sheet == table.sheetPart && table.locationRange.isAbove(movedRange)) {
                table.locationRange.shiftColumns(columnOffset);
                table.locationNode.setAttribute(SpreadsheetTags.ref, table.formatRange(table.locationRange));
            }
        }
    }
    /**
     * Covers the location range, plus the page field cells in the column after its start column.
     * With startRow 10 and pageCount 2, rows greater than 6 and less than 9 qualify, so rows 7 and
     * 8.
     */
    public final boolean coversCell(DocumentEntry crs, CellRange.CellPoint reference) {
        if (pivotTables.isEmpty()) {
            return false;
        }
        for (PivotTable pt : pivotTables) {
            if (crs == pt.sheetPart &&
                    // Inside the location, or in the page field rows above it
                    (pt.locationRange.contains(reference) ||
                    (pt.pageCount > 0 && reference.column == pt.locationRange.startColumn + 1 &&
                    reference.row < pt.locationRange.startRow - 1 &&
                    reference.row > pt.locationRange.startRow - 2 - pt.pageCount))) {
                return true;
            }
        }
        return false;
    }
    /**
     * Sheets are compared by identity, as in the event hooks.
     */
    public final boolean hasPivotOnSheet(DocumentEntry sheetPart) {
        for (PivotTable pt : pivotTables) {
            if (pt.sheetPart == sheetPart) {
                return true;
            }
        }
        return false;
    }
}
