/*
 * Reads a namespace URI and a raw reference string from a node's attributes once, at construction,
 * and exposes the reference without its first character as an id.
 */
package hr.fenroria.templater;

final class IdReference {

    final TemplateNode node;
    public final String namespaceUri;
    public final String rawValue;
    private String cachedId;

    public final String getId() {
        // Computed on first call and cached. For example, a raw value of "#abc" yields "abc".
        if (cachedId == null) {
            cachedId = rawValue.substring(1);
        }
        return cachedId;
    }

    public IdReference(TemplateNode node) {
        this.node = node;
        namespaceUri = node.getAttributeValue(DocxTemplate.NAMESPACE_URI);
        rawValue = node.getAttributeValue(DocxTemplate.REFERENCE);
    }
}
