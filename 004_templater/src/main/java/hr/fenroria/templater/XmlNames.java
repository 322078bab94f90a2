/*
 * Holds, in one singleton, element and attribute names for spreadsheet XML. Worksheet, workbook,
 * table and shared-string names carry no prefix, while the chart names carry the "c:" prefix.
 */
package hr.fenroria.templater;

final class XmlNames {
    /**
     * Assigned by the private constructor, which the static initializer runs once when the class
     * loads; every field is fixed there.
     */
    public static XmlNames MODULE$;

    static {
        new XmlNames();
    }

    /**
     * "v", "f" and "c" are the worksheet's cell value, formula and cell element names, and rows
     * are "row" elements holding cells.
     */
    final String valueTag;
    final String formulaTag;
    final String rowTag;
    final String cellTag;
    /**
     * typeTag and textTag both hold "t", and cellTag "c" differs from the chart "c:" prefix only
     * by the colon.
     */
    final String typeTag;
    final String sharedStringTag;
    final String sharedStringItemTag;
    final String headerFooterTag;
    final String drawingTag;
    final String sheetsTag;

    final String sheetTag;
    final String definedNamesTag;
    final String tablePartsTag;
    final String tablePartTag;
    final String extLstTag;
    final String totalsRowFormulaTag;
    final String calculatedColumnFormulaTag;
    final String customHeightAttr;
    final String customFormatAttr;
    final String heightAttr;
    final String thickTopAttr;
    final String dimensionTag;
    final String colsTag;
    final String autoFilterTag;
    final String hyperlinkTag;
    final String sheetDataTag;
    final String conditionalFormattingTag;
    final String commentTag;
    final String numRefTag;
    final String strRefTag;
    final String formulaRefTag;
    final String txTag;
    final String catTag;
    final String valTag;
    final String pivotSourceTag;
    final String seriesNameTag;
    final String sheetViewsTag;
    final String sheetViewTag;
    final String mergeCellsTag;
    final String mergeCellTag;
    /**
     * "r" is the reference attribute of a cell; TemplateCell reads it to find a cell's position.
     */
    final String refAttr;
    final String textTag;

    private XmlNames() {
        XmlNames.MODULE$ = this;
        this.valueTag = "v";
        this.formulaTag = "f";
        this.rowTag = "row";
        this.cellTag = "c";
        this.typeTag = "t";
        this.sharedStringTag = "s";
        this.sharedStringItemTag = "si";
        this.headerFooterTag = "headerFooter";
        this.drawingTag = "drawing";
        this.sheetsTag = "sheets";
        this.sheetTag = "sheet";
        this.definedNamesTag = "definedNames";
        this.tablePartsTag = "tableParts";
        this.tablePartTag = "tablePart";
        this.extLstTag = "extLst";
        this.totalsRowFormulaTag = "totalsRowFormula";
        this.calculatedColumnFormulaTag = "calculatedColumnFormula";
        this.customHeightAttr = "customHeight";
        this.customFormatAttr = "customFormat";
        this.heightAttr = "ht";
        this.thickTopAttr = "thickTop";
        this.dimensionTag = "dimension";
        this.colsTag = "cols";
        this.autoFilterTag = "autoFilter";
        this.hyperlinkTag = "hyperlink";
        this.sheetDataTag = "sheetData";
        this.conditionalFormattingTag = "conditionalFormatting";
        this.commentTag = "comment";
        // From here down to seriesNameTag the names include the "c:" prefix, so they are qualified
        // chart element names as written in the markup.
        this.numRefTag = "c:numRef";
        this.strRefTag = "c:strRef";
        this.formulaRefTag = "c:f";
        this.txTag = "c:tx";
        this.catTag = "c:cat";
        this.valTag = "c:val";
        this.pivotSourceTag = "c:pivotSource";
        this.seriesNameTag = "c:name";
        this.sheetViewsTag = "sheetViews";
        this.sheetViewTag = "sheetView";
        this.mergeCellsTag = "mergeCells";
        this.mergeCellTag = "mergeCell";
        this.refAttr = "r";
        this.textTag = "t";
    }
}
