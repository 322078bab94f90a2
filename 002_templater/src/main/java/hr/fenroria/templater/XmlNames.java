/*
 * Singleton holding the element and attribute names used to find nodes in spreadsheet, chart and
 * drawing XML. The static initializer builds it once, and the constructor stores it in instance.
 * Every field is assigned in the constructor and never changed afterwards.
 */
package hr.fenroria.templater;

final class XmlNames {
    public static XmlNames instance;
    final String valueTag;
    final String formulaTag;
    public final String rowTag;
    final String cellTag;
    final String textTag;
    final String inlineStringTag;
    /**
     * Unlike the tag fields, this holds a value of the cell type attribute, the marker for a
     * shared-string cell, rather than an element name.
     */
    final String sharedStringType;
    final String sharedStringItemTag;
    final String headerFooterTag;
    private final String drawingTag;
    final String sheetsTag;
    final String sheetTag;
    final String definedNamesTag;
    private final String definedNameTag;
    final String tablePartsTag;
    final String tablePartTag;
    final String extLstTag;
    final String customHeightAttr;
    final String customFormatAttr;
    /**
     * Short forms follow the file format's own attribute spelling, for example "ht" for row
     * height.
     */
    final String heightAttr;
    final String spansAttr;
    final String outlineLevelAttr;
    final String phAttr;
    final String hiddenAttr;
    final String collapsedAttr;
    final String thickTopAttr;
    /**
     * The attribute is spelled "thickBot", not "thickBottom".
     */
    final String thickBottomAttr;
    final String dimensionTag;
    final String colsTag;
    private final String colTag;
    final String autoFilterTag;
    final String hyperlinkTag;
    final String sheetDataTag;
    final String conditionalFormattingTag;
    final String commentTag;
    final String cacheFieldsTag;
    final String numRefTag;
    final String strRefTag;
    final String chartFormulaTag;
    final String chartTextTag;
    final String chartCategoryTag;
    final String chartValueTag;
    final String pivotSourceTag;
    final String chartNameTag;
    final String tableColumnsTag;
    final String tableColumnTag;
    final String totalsRowFormulaTag;
    final String calculatedColumnFormulaTag;
    final String sheetViewsTag;
    final String sheetViewTag;
    final String mergeCellsTag;
    final String mergeCellTag;
    final String drawingTextTag;
    final String oneCellAnchorTag;
    private final String twoCellAnchorTag;
    final String anchorFromTag;
    final String anchorToTag;
    final String anchorColTag;
    final String anchorRowTag;
    final String cNvPrTag;
    final String refAttr;
    final String typeAttr;

    private XmlNames() {
        instance = this;
        this.valueTag = "v";
        this.formulaTag = "f";
        this.rowTag = "row";
        this.cellTag = "c";
        this.textTag = "t";
        this.inlineStringTag = "is";
        this.sharedStringType = "s";
        this.sharedStringItemTag = "si";
        this.headerFooterTag = "headerFooter";
        this.drawingTag = "drawing";
        this.sheetsTag = "sheets";
        this.sheetTag = "sheet";
        this.definedNamesTag = "definedNames";
        this.definedNameTag = "definedName";
        this.tablePartsTag = "tableParts";
        this.tablePartTag = "tablePart";
        this.extLstTag = "extLst";
        this.customHeightAttr = "customHeight";
        this.customFormatAttr = "customFormat";
        this.heightAttr = "ht";
        this.spansAttr = "spans";
        this.outlineLevelAttr = "outlineLevel";
        this.phAttr = "ph";
        this.hiddenAttr = "hidden";
        this.collapsedAttr = "collapsed";
        this.thickTopAttr = "thickTop";
        this.thickBottomAttr = "thickBot";
        this.dimensionTag = "dimension";
        this.colsTag = "cols";
        this.colTag = "col";
        this.autoFilterTag = "autoFilter";
        this.hyperlinkTag = "hyperlink";
        this.sheetDataTag = "sheetData";
        this.conditionalFormattingTag = "conditionalFormatting";
        this.commentTag = "comment";
        this.cacheFieldsTag = "cacheFields";
        // Names from here through chartNameTag carry the "c:" prefix used for chart elements, and
        // matching them relies on that exact prefix.
        this.numRefTag = "c:numRef";
        this.strRefTag = "c:strRef";
        this.chartFormulaTag = "c:f";
        this.chartTextTag = "c:tx";
        this.chartCategoryTag = "c:cat";
        this.chartValueTag = "c:val";
        this.pivotSourceTag = "c:pivotSource";
        this.chartNameTag = "c:name";
        this.tableColumnsTag = "tableColumns";
        this.tableColumnTag = "tableColumn";
        this.totalsRowFormulaTag = "totalsRowFormula";
        this.calculatedColumnFormulaTag = "calculatedColumnFormula";
        this.sheetViewsTag = "sheetViews";
        this.sheetViewTag = "sheetView";
        this.mergeCellsTag = "mergeCells";
        this.mergeCellTag = "mergeCell";
        // Drawing text uses the "a:" prefix, while the anchor and shape-property names below use
        // "xdr:".
        this.drawingTextTag = "a:t";
        this.oneCellAnchorTag = "xdr:oneCellAnchor";
        this.twoCellAnchorTag = "xdr:twoCellAnchor";
        this.anchorFromTag = "xdr:from";
        this.anchorToTag = "xdr:to";
        this.anchorColTag = "xdr:col";
        this.anchorRowTag = "xdr:row";
        this.cNvPrTag = "xdr:cNvPr";
        // refAttr and typeAttr are attribute names; typeAttr shares the string "t" with textTag,
        // which is an element name.
        this.refAttr = "r";
        this.typeAttr = "t";
    }

    static {
        new XmlNames();
    }
}
