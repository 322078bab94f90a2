/*
 * Predicate that is true when a document source's systemId equals the name given at construction;
 * a null systemId matches only a null name.
 */
package hr.fenroria.templater;

final class PartNameMatcher6 extends AbstractFunction implements Mapper {
    private final String name;

    @Override
    public final Object apply(Object o) {
        DocumentSource source = (DocumentSource) o;
        String systemId = source.systemId;
        return systemId == null ? name == null : systemId.equals(name);
    }

    public PartNameMatcher6(String name) {
        this.name = name;
    }
}
