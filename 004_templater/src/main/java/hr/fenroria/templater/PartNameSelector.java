/*
 * Null-safe exact test that a part's systemId equals the stored name: a null systemId matches only
 * a null name, so callers such as findPart normalize first.
 */
package hr.fenroria.templater;

final class PartNameSelector extends AbstractFunction implements Mapper {
    private final String name;

    @Override
    public final Object apply(Object o) {
        DocumentSource source = (DocumentSource) o;
        String systemId = source.systemId;
        return systemId == null ? name == null : systemId.equals(name);
    }

    public PartNameSelector(String name) {
        this.name = name;
    }
}
