/*
 * A singleton of OOXML content-type strings used to recognise parts of a spreadsheet package. The
 * static block runs the private constructor once. The constructor stores itself in INSTANCE and
 * builds each type by appending a suffix to the shared officedocument prefix.
 */
package hr.fenroria.templater;

final  class ContentTypes {
  public static ContentTypes INSTANCE;

  static {
    new ContentTypes();
  }

  private final  String prefix;
  private ContentTypes() {
    // INSTANCE is assigned before any field is filled, so reading it from inside the constructor
    // would see nulls.
    INSTANCE = this;
    prefix = "application/vnd.openxmlformats-officedocument.";
    sheetMainType = (prefix + "spreadsheetml.sheet.main+xml");
    worksheetType = (prefix + "spreadsheetml.worksheet+xml");
    drawingType = (prefix + "drawing+xml");
    tableType = (prefix + "spreadsheetml.table+xml");
    commentsType = (prefix + "spreadsheetml.comments+xml");
    vmlDrawingType = (prefix + "vmlDrawing");
    chartType = (prefix + "drawingml.chart+xml");
    pivotTableType = (prefix + "spreadsheetml.pivotTable+xml");
    // the pivot cache records type is built but not kept
    new StringBuilder().append(prefix).append("spreadsheetml.pivotCacheRecords+xml").toString();
    pivotCacheDefinitionType = (prefix + "spreadsheetml.pivotCacheDefinition+xml");
    sharedStringsType = (prefix + "spreadsheetml.sharedStrings+xml");
    calcChainType = (prefix + "spreadsheetml.calcChain+xml");
    // The macro-enabled main type does not share the prefix and must be compared as its own full
    // string.
    macroEnabledMainType = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
  }
  public final String sheetMainType;
  public final String worksheetType;
  final String drawingType;
  final String tableType;
  final String commentsType;
  final String vmlDrawingType;
  final String chartType;
  final String pivotTableType;
  final String pivotCacheDefinitionType;
  public final String sharedStringsType;
  final String calcChainType;
  public final String macroEnabledMainType;
}
