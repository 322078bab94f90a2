/*
 * Predicate that matches a part whose systemId equals the part name given at construction.
 */
package hr.fenroria.templater;

final class PartNameFilterC extends AbstractFunction implements Mapper {
    private final String partName;

    @Override
    public final Object apply(Object v1) {
        DocumentSource documentSource = (DocumentSource) v1;
        PartNameFilterC partNameFilterC = this;
        String str = documentSource.systemId;
        String str2 = partNameFilterC.partName;
        // The comparison handles null: a null systemId matches only a null name, so no
        // NullPointerException is raised.
        return str == null ? str2 == null : str.equals(str2);
    }

    public PartNameFilterC(String partName) {
        this.partName = partName;
    }
}
