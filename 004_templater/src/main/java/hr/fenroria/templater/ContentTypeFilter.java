/*
 * Predicate over a DocumentSource that is true when the document name found for its normalized
 * form equals the expected name.
 */
package hr.fenroria.templater;

final class ContentTypeFilter extends AbstractFunction implements Function1 {
    private final String expectedName;

    @Override
    public final Object apply(Object arg1) {
        String name = DocumentNames.getDocumentName(
            DomUtil.normalize((DocumentSource) arg1)
        );
        // A null name matches only a null expectedName; otherwise the comparison is exact and
        // case-sensitive.
        return name == null ? this.expectedName == null : name.equals(this.expectedName);
    }

    public ContentTypeFilter(String expectedName) {
        this.expectedName = expectedName;
    }
}
