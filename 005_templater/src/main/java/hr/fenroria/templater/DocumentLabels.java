/*
 * Builds a document's label by passing its name through DocxXmlUtils.fileName.
 */
package hr.fenroria.templater;

final class DocumentLabels {
    public static DocumentLabels instance;

    static {
        new DocumentLabels();
    }

    public static String labelOf(final DocumentSource documentSource) {
        return DocxXmlUtils.fileName(documentSource.name);
    }

    public DocumentLabels() {
        instance = this;
    }
}
