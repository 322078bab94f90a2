/*
 * Keeps DocumentSources whose systemId, converted by DomUtil.toPartName, equals the expected part
 * name.
 */
package hr.fenroria.templater;

final class PartNameFilter extends AbstractFunction implements Function1 {
    private final String expectedName;

    @Override
    public final Object apply(Object arg1) {
        String name = DomUtil.toPartName(((DocumentSource) arg1).systemId);
        // Two nulls count as a match; otherwise the comparison is exact and case-sensitive.
        return name == null ? this.expectedName == null : name.equals(this.expectedName);
    }

    public PartNameFilter(String expectedName) {
        this.expectedName = expectedName;
    }
}
