/*
 * A singleton, created by the static initializer, that holds the MIME content types for the parts
 * of a spreadsheet package. Most of them share one prefix and are built from it once in the
 * constructor.
 */
package hr.fenroria.templater;

final class Keys {
    /**
     * Assigned in the private constructor, so it is set as soon as the class is initialized.
     */
    public static Keys MODULE$;
    private final String prefix;
    final String drawingContentType;
    final String tableContentType;
    final String commentsContentType;
    final String vmlDrawingContentType;
    final String chartContentType;
    final String pivotTableContentType;
    final String pivotCacheDefinitionContentType;
    final String calcChainContentType;
    public final String mainContentType;
    public final String sharedStringsContentType;
    public final String macroWorkbookContentType;
    /**
     * Used when a copied worksheet part is registered in the package.
     */
    public final String worksheetContentType;

    static {
        new Keys();
    }

    private Keys() {
        MODULE$ = this;
        this.prefix = "application/vnd.openxmlformats-officedocument.";
        this.mainContentType = this.prefix + "spreadsheetml.sheet.main+xml";
        this.worksheetContentType = this.prefix + "spreadsheetml.worksheet+xml";
        this.drawingContentType = this.prefix + "drawing+xml";
        this.tableContentType = this.prefix + "spreadsheetml.table+xml";
        this.commentsContentType = this.prefix + "spreadsheetml.comments+xml";
        this.vmlDrawingContentType = this.prefix + "vmlDrawing";
        this.chartContentType = this.prefix + "drawingml.chart+xml";
        this.pivotTableContentType = this.prefix + "spreadsheetml.pivotTable+xml";
        (this.prefix + "spreadsheetml.pivotCacheRecords+xml").toString();
        this.pivotCacheDefinitionContentType = this.prefix + "spreadsheetml.pivotCacheDefinition+xml";
        this.sharedStringsContentType = this.prefix + "spreadsheetml.sharedStrings+xml";
        this.calcChainContentType = this.prefix + "spreadsheetml.calcChain+xml";
        // This type is a full literal and does not use the shared prefix.
        this.macroWorkbookContentType = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
    }
}
