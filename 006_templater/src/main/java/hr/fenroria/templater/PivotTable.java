/*
 * Reads a pivot table part and its cache definition to capture where the table sits, which sheet
 * and range feed it, how many page fields it has, and which cache field names contain template
 * tags. The registry later changes locationRange and sourceRange in place and writes them back
 * through formatRange. refreshPageField attaches a listener that rewrites a tagged cache field
 * name once its tag gets a value. linked is true only when the worksheetSource element, its sheet
 * part and its range all resolved. usesSourcePart checks linked, so source updates never touch a
 * null range.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

final class PivotTable {
    public final DocumentEntry sheetPart;
    private final StringBuilder buffer;
    final XmlElement locationNode;
    final int pageCount;
    public final CellRange locationRange;
    /**
     * Holds the attribute objects themselves, so setValue edits the cache definition tree
     * directly.
     */
    private final ArrayList<XmlElement.XmlAttribute> cacheFieldNames = new ArrayList<>(0);
    final XmlElement cacheSource;
    private String sourceSheet;
    private DocumentEntry sourceSheetPart;
    public final CellRange sourceRange;
    private final boolean linked;
    private static final InternedKey CACHE_SOURCE = InternedKey.of("cacheSource", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static final InternedKey WORKSHEET_SOURCE = InternedKey.of("worksheetSource", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static final InternedKey PAGE_FIELDS = InternedKey.of("pageFields", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static final InternedKey CACHE_FIELDS = InternedKey.of("cacheFields", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static InternedKey LOCATION = InternedKey.of("location", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static final InternedKey SHEET = InternedKey.of("sheet");
    /**
     * The source range is parsed only when the sheet attribute resolves to a part and the ref
     * attribute is non-empty; otherwise sourceRange is null and the table is not linked.
     */
    public PivotTable(DocumentEntry sheetPart, DocumentEntry pivotTable, DocumentEntry cacheDefinition, Function<String, DocumentEntry> sheetByName, StringBuilder buffer) {
        XmlElement tree = pivotTable.getTree(), definitionTree = cacheDefinition.getTree();
        this.sheetPart = sheetPart;
        String tableName = tree.getAttributeValue(SpreadsheetTags.name);
        this.buffer = buffer;
        // Holds the worksheetSource child rather than cacheSource itself, or null when either
        // element is absent.
        this.cacheSource = findWorksheetSource(definitionTree);
        this.locationNode = tree.getChild(LOCATION);
        this.locationRange = CellRange.parseRange(sheetPart, locationNode.getAttributeValue(SpreadsheetTags.ref));
        this.sourceSheet = readSourceSheet(cacheSource);
        String sheetName = readSheetName(cacheSource);
        this.sourceSheetPart = sheetName == null ? null : sheetByName.apply(sheetName);
        // An empty ref, used when there is no source element, forces sourceRange to null below.
        String rangeName = cacheSource != null ? cacheSource.getAttributeValue(SpreadsheetTags.ref) : "";
        this.sourceRange = sourceSheetPart != null && !rangeName.isEmpty() ? CellRange.parseRange(sourceSheetPart, rangeName) : null;
        this.linked = cacheSource != null && sourceSheetPart != null && sourceRange != null;
        XmlElement cacheFields = definitionTree.getChild(CACHE_FIELDS);
        // Remember cache fields whose names contain tags
        if (cacheFields != null) {
            for (XmlElement cacheField : cacheFields.getChildren()) {
                XmlElement.XmlAttribute name = cacheField.getAttribute(SpreadsheetTags.name);
                // Only names holding a tag opener are kept; refreshPageField returns at once when
                // none are.
                if (name != null && ParsedTag.hasTagOpener(name.getValue2())) {
                    cacheFieldNames.add(name);
                }
            }
        }
        XmlElement pageFields = tree.getChild(PAGE_FIELDS);
        if (pageFields != null) {
            String countValue = pageFields.getAttributeValue(SpreadsheetTags.count);
            // The count attribute of pageFields is parsed as digits over its full length;
            // coversCell uses it to reach the page field rows above the location.
            this.pageCount = XmlUtils.parseDigitsRange(0, countValue, countValue.length());
        } else {
            this.pageCount = 0;
        }
    }
    final boolean usesSourcePart(DocumentEntry worksheet) {
        return linked && sourceSheetPart == worksheet;
    }
    /**
     * Uses the first tagged field whose name contains the raw tag. The binding must come from the
     * pivot's source: either a table with a header row whose displayName appears in the source
     * sheet name, that holds the tag as a header, and whose start row equals the cell's
     * columnNames.startColumnLabel, or a cell inside sourceRange.
     */
    public final void refreshPageField(TagBinding binding, ArrayList<SpreadsheetTable> tables) {
        if (cacheFieldNames.isEmpty()) {
            return;
        }
        // Find a cache field whose name contains the binding tag
        XmlElement.XmlAttribute fieldName = XmlUtils.findFirst(cacheFieldNames, (Predicate<XmlElement.XmlAttribute>) attribute -> attribute.getValue2().contains(binding.tag.raw));
        if (fieldName == null) {
            return;
        }
        // Bind when the tag is a header of a matching source table, or the tag cell lies in the source range
        if (!(sourceSheet != null && !tables.isEmpty() && binding.cell != null && XmlUtils.anyMatch(tables, table -> (
                            sourceSheet.contains(table.displayName) &&
                            table.hasHeaderRow &&
                            table.containsHeader(binding.tag.raw) &&
                            table.tableRange.startRow == binding.cell.row.index
                    )) || (sourceRange != null && sourceRange.contains(binding.cell)))) {
            return;
        }
        // A null or empty value leaves the name unchanged, so the tag stays in place. Otherwise
        // the first occurrence is replaced: raw tag T in "Sales T" with value "East" gives "Sales
        // East".
        binding.addListener(value -> {
            if (value != null) {
                String newValue;
                if ((newValue = value.toString()).isEmpty()) {
                    return;
                }
                fieldName.setValue((Object) XmlUtils.replaceFirst(fieldName.getValue2(), binding.tag.raw, newValue, buffer));
            }
        });
    }
    /**
     * Reuses the shared buffer and returns a String copy, so the result survives the next use of
     * the buffer.
     */
    final String formatRange(CellRange range) {
        StringBuilder buffer;
        (buffer = this.buffer).setLength(0);
        range.appendTo(buffer);
        return buffer.toString();
    }
    public static XmlElement findWorksheetSource(XmlElement definition) {
        XmlElement cacheSource = definition.getChild(CACHE_SOURCE);
        if (cacheSource == null) {
            return null;
        }
        return cacheSource.getChild(WORKSHEET_SOURCE);
    }
    /**
     * Returns the name attribute, which refreshPageField matches against table display names; an
     * empty value becomes null.
     */
    public static String readSourceSheet(XmlElement worksheetSource) {
        if (worksheetSource == null) {
            return null;
        }
        String sheetName = worksheetSource.getAttributeValue(SpreadsheetTags.name);
        return sheetName.length() > 0 ? sheetName : null;
    }
    /**
     * Returns the sheet attribute, which the constructor resolves to a sheet part; an empty value
     * becomes null.
     */
    public static String readSheetName(XmlElement worksheetSource) {
        if (worksheetSource == null) {
            return null;
        }
        String localSheetName = worksheetSource.getAttributeValue(SHEET);
        return localSheetName.length() > 0 ? localSheetName : null;
    }
}
