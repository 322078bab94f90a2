/*
 * Pairs a template's name and raw bytes with an optional parsed DOM document. Directory and
 * extension are derived from the name when the object is built. getDocument and getRootElement
 * fail when no document was given, and each call to getDocument records that the document was
 * requested.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TemplateSource {

    final Document document;

    public final String name;

    public byte[] content;

    public final String directory;

    public final String extension;

    /**
     * Set by every getDocument call, including calls that then throw.
     */
    boolean accessed;

    {
        this.accessed = false;
    }

    private TemplateSource(Document document, String name, byte[] content) {
        this.document = document;
        this.name = name;
        this.content = content;
        // Directory and extension are computed once here from the name, so later readers see
        // values fixed at construction.
        this.directory = Base64Util.directoryOf(name);
        this.extension = Base64Util.extensionOf(name);
    }

    public static TemplateSource create(Document doc, String name, byte[] data) {
        return new TemplateSource(doc, name, data);
    }

    /**
     * Builds a source with no document, so getDocument and getRootElement on it throw
     * IllegalArgumentException.
     */
    public static TemplateSource fromBytes(String name, byte[] data) {
        return new TemplateSource(null, name, data);
    }

    private static final byte[] EMPTY = new byte[0];

    /**
     * Sources built here share the one EMPTY array as their content.
     */
    public static TemplateSource createEmpty(Document doc, String name) {
        return new TemplateSource(doc, name, EMPTY);
    }

    /**
     * Same construction as fromBytes: bytes only, no document.
     */
    public static TemplateSource fromBytesOnly(String name, byte[] data) {
        return new TemplateSource(null, name, data);
    }

    public final Document getDocument() {
        this.accessed = true;
        if (document == null) {
            throw new java.lang.IllegalArgumentException(
                    new java.lang.StringBuilder().append("Unable to open ").append(this.name).toString());
        }
        return document;
    }

    public final boolean isTemplaterSettings() {
        boolean result;
        if (this.document != null) {
            // True only when the root element's name is exactly "templater-settings"; sources
            // without a document give false instead of throwing.
            result = "templater-settings".equals(this.document.getDocumentElement().getNodeName());
        } else {
            result = false;
        }
        return result;
    }

    public final boolean hasDocument() {
        return this.document != null;
    }

    public final Element getRootElement() {
        // Goes through getDocument, so it marks the source as accessed and throws when there is no
        // document.
        return this.getDocument().getDocumentElement();
    }

    @Override
    public int hashCode() {
        // The hash comes from the name alone, so a null name makes this throw.
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
