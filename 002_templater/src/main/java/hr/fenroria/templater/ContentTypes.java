/*
 * Singleton holding the content type strings used when copying chart parts and embedded xlsx
 * workbook parts; the static initializer builds the instance, and its constructor publishes
 * itself.
 */
package hr.fenroria.templater;

final class ContentTypes {
    public static ContentTypes instance;

    static {
        new ContentTypes();
    }

    final String chartContentType;
    final String excelContentType;

    private ContentTypes() {
        instance = this;

        chartContentType = "application/vnd.openxmlformats-officedocument.drawingml.chart+xml";
        excelContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }
}
