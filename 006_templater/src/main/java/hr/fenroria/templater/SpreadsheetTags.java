/*
 * Holds the interned keys used to find spreadsheet, drawing and chart XML nodes, so every lookup
 * shares one instance per name. Element keys pair a local name with a namespace URI. Keys built
 * from a local name alone are used for unqualified attributes such as ref, name and count. Several
 * local names occur under different namespaces, or both with and without one, so the constant
 * chosen decides which node matches.
 */
package hr.fenroria.templater;

/**
 * Abstract and holding only static fields, so it serves as a holder of constants and is never
 * instantiated.
 */
abstract class SpreadsheetTags {
    /**
     * Cell content elements in the SpreadsheetML main namespace: v holds a stored value, f a
     * formula, c a cell and row a row.
     */
    public static final InternedKey value = InternedKey.of("v", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey formula = InternedKey.of("f", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey row = InternedKey.of("row", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey cell = InternedKey.of("c", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * Built from the same local name and namespace as textElement below, so either constant
     * addresses the same element name.
     */
    public static final InternedKey text = InternedKey.of("t", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * is and si wrap text inside an inline string cell or a shared strings item.
     */
    public static final InternedKey inlineString = InternedKey.of("is", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey sharedStringItem = InternedKey.of("si", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey headerFooter = InternedKey.of("headerFooter", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey drawing = InternedKey.of("drawing", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * Workbook-level elements: the sheet list, defined names and calculation properties.
     */
    public static final InternedKey sheets = InternedKey.of("sheets", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey sheet = InternedKey.of("sheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey definedNames = InternedKey.of("definedNames", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * tableParts and tablePart connect a worksheet to its table parts, which SpreadsheetTable then
     * reads.
     */
    public static final InternedKey tableParts = InternedKey.of("tableParts", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey tablePart = InternedKey.of("tablePart", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey calcPr = InternedKey.of("calcPr", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey dimension = InternedKey.of("dimension", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey columns = InternedKey.of("cols", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * updateRef copies the table ref onto every autoFilter child found with this key.
     */
    public static final InternedKey autoFilter = InternedKey.of("autoFilter", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey hyperlinks = InternedKey.of("hyperlinks", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey hyperlink = InternedKey.of("hyperlink", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey sheetData = InternedKey.of("sheetData", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey conditionalFormatting = InternedKey.of("conditionalFormatting", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey cfRule = InternedKey.of("cfRule", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * Differs from formula above, whose local name is f. This key matches elements whose local
     * name is formula, as found inside cfRule and dataValidation.
     */
    public static final InternedKey formulaElement = InternedKey.of("formula", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey dataValidations = InternedKey.of("dataValidations", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey dataValidation = InternedKey.of("dataValidation", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey comment = InternedKey.of("comment", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * readColumns and insertColumns walk tableColumns and its tableColumn children.
     */
    public static final InternedKey tableColumns = InternedKey.of("tableColumns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey tableColumn = InternedKey.of("tableColumn", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * rewriteFormulas collects both formula kinds with these two keys.
     */
    public static final InternedKey totalsRowFormula = InternedKey.of("totalsRowFormula", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey calculatedColumnFormula = InternedKey.of("calculatedColumnFormula", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey sheetViews = InternedKey.of("sheetViews", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey sheetView = InternedKey.of("sheetView", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey mergeCells = InternedKey.of("mergeCells", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey mergeCell = InternedKey.of("mergeCell", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey ignoredErrors = InternedKey.of("ignoredErrors", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey ignoredError = InternedKey.of("ignoredError", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

    private static final InternedKey pageSetup = InternedKey.of("pageSetup", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey pivotCache = InternedKey.of("pivotCache", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

    public static final InternedKey textElement = InternedKey.of("t", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * An r element in the main namespace. The unqualified cellRef key below is an attribute with
     * the same local name, so the two keys never match the same node.
     */
    public static final InternedKey richTextRun = InternedKey.of("r", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * Chart elements live in the chart namespace, separate from the spreadsheet ones.
     */
    public static final InternedKey pivotSource = InternedKey.of("pivotSource", "http://schemas.openxmlformats.org/drawingml/2006/chart");
    public static final InternedKey chartName = InternedKey.of("name", "http://schemas.openxmlformats.org/drawingml/2006/chart");
    /**
     * Also named t, but in the DrawingML main namespace, so it does not match spreadsheet text
     * elements.
     */
    public static final InternedKey drawingText = InternedKey.of("t", "http://schemas.openxmlformats.org/drawingml/2006/main");
    /**
     * Drawing anchors and their from/to, col/row children use the spreadsheetDrawing namespace.
     */
    public static final InternedKey oneCellAnchor = InternedKey.of("oneCellAnchor", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    public static final InternedKey twoCellAnchor = InternedKey.of("twoCellAnchor", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    public static final InternedKey anchorFrom = InternedKey.of("from", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    public static final InternedKey anchorTo = InternedKey.of("to", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    public static final InternedKey anchorCol = InternedKey.of("col", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    /**
     * Same local name as row above, but in the drawing namespace, so it matches only anchor rows.
     */
    public static final InternedKey anchorRow = InternedKey.of("row", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    public static final InternedKey nonVisualProps = InternedKey.of("cNvPr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    public static final InternedKey shape = InternedKey.of("sp", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    /**
     * Unqualified attribute keys follow; they carry no namespace argument.
     */
    public static final InternedKey textLink = InternedKey.of("textlink");
    public static final InternedKey style = InternedKey.of("s");
    public static final InternedKey customHeight = InternedKey.of("customHeight");
    public static final InternedKey customFormat = InternedKey.of("customFormat");
    public static final InternedKey rowHeight = InternedKey.of("ht");
    public static final InternedKey spans = InternedKey.of("spans");
    public static final InternedKey outlineLevel = InternedKey.of("outlineLevel");
    public static final InternedKey placeholder = InternedKey.of("ph");
    public static final InternedKey hidden = InternedKey.of("hidden");
    public static final InternedKey collapsed = InternedKey.of("collapsed");
    public static final InternedKey thickTop = InternedKey.of("thickTop");
    public static final InternedKey thickBottom = InternedKey.of("thickBot");
    /**
     * cellRef, cellType and sharedIndex reuse the local names r, t and si. Because they have no
     * namespace, they are distinct from the element keys of the same names.
     */
    public static final InternedKey cellRef = InternedKey.of("r");
    public static final InternedKey cellType = InternedKey.of("t");
    public static final InternedKey sharedIndex = InternedKey.of("si");
    public static final InternedKey state = InternedKey.of("state");
    public static final InternedKey fullCalcOnLoad = InternedKey.of("fullCalcOnLoad");
    public static final InternedKey calcMode = InternedKey.of("calcMode");
    public static final InternedKey tabSelected = InternedKey.of("tabSelected");
    /**
     * Read and written by SpreadsheetTable on the table element and on its autoFilter children.
     */
    public static final InternedKey ref = InternedKey.of("ref");
    public static final InternedKey localSheetId = InternedKey.of("localSheetId");
    public static final InternedKey count = InternedKey.of("count");
    /**
     * Used both for a table's name and for each tableColumn's header name.
     */
    public static final InternedKey name = InternedKey.of("name");
    public static final InternedKey sheetId = InternedKey.of("sheetId");
    public static final InternedKey cacheId = InternedKey.of("cacheId");
    public static final InternedKey type = InternedKey.of("type");
    public static final InternedKey min = InternedKey.of("min");
    public static final InternedKey max = InternedKey.of("max");
    public static final InternedKey sqref = InternedKey.of("sqref");
    /**
     * Markup-compatibility element that wraps alternative renderings of content.
     */
    public static final InternedKey alternateContent = InternedKey.of("AlternateContent", "http://schemas.openxmlformats.org/markup-compatibility/2006");
    /**
     * Control anchors with from/to in the main namespace, distinct from anchorFrom and anchorTo in
     * the drawing namespace.
     */
    public static final InternedKey control = InternedKey.of("control", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey controlFrom = InternedKey.of("from", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey controlTo = InternedKey.of("to", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    public static final InternedKey fmlaLink = InternedKey.of("fmlaLink");
    public static final InternedKey fmlaRange = InternedKey.of("fmlaRange");
    /**
     * compatExt sits in an Office 2010 drawing namespace.
     */
    public static final InternedKey compatExt = InternedKey.of("compatExt", "http://schemas.microsoft.com/office/drawing/2010/main");
    public static final InternedKey spid = InternedKey.of("spid");
    public static final InternedKey shapeId = InternedKey.of("shapeId");
    /**
     * Same local name as spid above, but qualified with the office namespace, so a lookup must
     * choose the right one.
     */
    public static final InternedKey officeSpid = InternedKey.of("spid", "urn:schemas-microsoft-com:office:office");
    public static final InternedKey description = InternedKey.of("descr");
    public static final InternedKey altText = InternedKey.of("altText");
    /**
     * A custom attribute name outside the spreadsheet schema, unqualified like the other attribute
     * keys.
     */
    public static final InternedKey originalNameAttr = InternedKey.of("templater_orig_name");
}
