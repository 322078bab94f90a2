/*
 * Predicate that matches a part whose systemId equals the part name given at construction.
 */
package hr.fenroria.templater;

final class PartNameFilterA extends AbstractFunction implements Mapper {
    private final String partName;

    @Override
    public final Object apply(Object v1) {
        DocumentSource documentSource = (DocumentSource) v1;
        PartNameFilterA partNameFilterA = this;
        String str = documentSource.systemId;
        String str2 = partNameFilterA.partName;
        // The comparison handles null: a null systemId matches only a null name, so no
        // NullPointerException is raised.
        return str == null ? str2 == null : str.equals(str2);
    }

    public PartNameFilterA(String partName) {
        this.partName = partName;
    }
}
