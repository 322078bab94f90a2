/*
 * Singleton table of the element and attribute names used when walking sheet, table and chart XML,
 * so the rest of the code refers to fields rather than string literals. The static initializer
 * builds the only instance. The constructor stores it in INSTANCE before setting the fields, so
 * the names are ready once the class has loaded.
 */
package hr.fenroria.templater;

final class XmlNames {
  public static XmlNames INSTANCE;
  final String valueTag;
  final String formula;
  final String row;
  final String cell;
  final String type;
  final String sharedIndex;
  final String sharedItem;
  final String headerFooter;
  final String drawing;
  final String sheets;
  final String sheet;
  final String definedNames;
  final String tableParts;
  final String tablePart;
  final String extLst;
  final String totalsRowFormula;
  final String calculatedColumnFormula;
  final String customHeight;
  final String customFormat;
  final String height;
  final String thickTop;
  final String dimension;
  final String columns;
  final String autoFilter;
  final String hyperlink;
  final String sheetData;
  final String conditionalFormatting;
  final String comment;
  final String numRef;
  final String strRef;
  final String chartFormula;
  final String chartText;
  final String chartCategories;

  final String chartValues;
  final String pivotSource;
  final String chartName;
  final String sheetViews;

  final String sheetView;

  final String mergeCells;
  final String mergeCell;
  final String refAttr;

  final String cellType;

  static {
    // Runs once at class load; INSTANCE is assigned inside the constructor.
    new XmlNames();
  }

  private XmlNames() {
    XmlNames.INSTANCE = this;
    valueTag = "v";
    formula = "f";
    row = "row";
    cell = "c";
    type = "t";
    sharedIndex = "s";
    sharedItem = "si";
    headerFooter = "headerFooter";
    drawing = "drawing";
    sheets = "sheets";
    sheet = "sheet";
    definedNames = "definedNames";
    tableParts = "tableParts";
    tablePart = "tablePart";
    extLst = "extLst";
    totalsRowFormula = "totalsRowFormula";
    calculatedColumnFormula = "calculatedColumnFormula";
    customHeight = "customHeight";
    customFormat = "customFormat";
    // The row height attribute uses the short name ht, not the field name.
    height = "ht";
    thickTop = "thickTop";
    dimension = "dimension";
    columns = "cols";
    autoFilter = "autoFilter";
    hyperlink = "hyperlink";
    sheetData = "sheetData";
    conditionalFormatting = "conditionalFormatting";
    comment = "comment";
    // The chart names carry the c: prefix inside the string itself, unlike the sheet names above.
    numRef = "c:numRef";
    strRef = "c:strRef";

    chartFormula = "c:f";
    chartText = "c:tx";
    chartCategories = "c:cat";

    chartValues = "c:val";
    pivotSource = "c:pivotSource";
    chartName = "c:name";
    sheetViews = "sheetViews";

    sheetView = "sheetView";

    mergeCells = "mergeCells";
    mergeCell = "mergeCell";
    refAttr = "r";

    // cellType holds the same value as type, so both fields name the attribute t.
    cellType = "t";
  }
}
