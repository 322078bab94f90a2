/*
 * Holds the content-type strings used when adding parts to a spreadsheet package. They are built
 * once in a static initializer and read through the static instance field. Most are a shared
 * Office Open XML prefix with a suffix appended; the macro-enabled workbook type is a complete
 * literal.
 */
package hr.fenroria.templater;

final class ContentTypes2 {
    /**
     * Set from inside the private constructor, which the static block runs once when the class
     * loads; callers read values such as ContentTypes2.instance.pivotTableType.
     */
    public static ContentTypes2 instance;
    private final String prefix;
    final String workbookType;
    final String worksheetType;
    final String drawingType;
    final String tableType;
    final String commentsType;
    final String vmlDrawingType;
    final String chartType;
    final String pivotTableType;
    private final String pivotCacheRecordsType;
    final String pivotCacheDefType;
    final String sharedStringsType;
    final String calcChainType;
    final String macroWorkbookType;

    static {
        // The new object is not kept here, because the constructor stores itself in instance.
        new ContentTypes2();
    }

    private ContentTypes2() {
        instance = this;
        this.prefix = "application/vnd.openxmlformats-officedocument.";
        // Example: the prefix plus this suffix gives
        // application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml.
        this.workbookType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.sheet.main+xml").toString();
        this.worksheetType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.worksheet+xml").toString();
        this.drawingType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"drawing+xml").toString();
        this.tableType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.table+xml").toString();
        this.commentsType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.comments+xml").toString();
        // Unlike the other suffixes, this one has no +xml ending.
        this.vmlDrawingType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"vmlDrawing").toString();
        this.chartType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"drawingml.chart+xml").toString();
        this.pivotTableType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.pivotTable+xml").toString();
        this.pivotCacheRecordsType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.pivotCacheRecords+xml").toString();
        this.pivotCacheDefType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.pivotCacheDefinition+xml").toString();
        this.sharedStringsType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.sharedStrings+xml").toString();
        this.calcChainType = new scala.collection.mutable.StringBuilder().append((Object)this.prefix).append((Object)"spreadsheetml.calcChain+xml").toString();
        // Not built from prefix; the full string is used as written.
        this.macroWorkbookType = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
    }
}
