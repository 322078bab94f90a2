/*
 * Maps each entry of a template cell's refs array through TableNameMapper into a new CellRange
 * array. The new array is then wrapped as array ops, so the cell's own refs array is not written.
 */
package hr.fenroria.templater;

final class CellRefRangesMapper extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        TemplateCell cell = (TemplateCell) o;
        NumberChecks checks1 = NumberChecks.MODULE$;
        NumberChecks checks2 = NumberChecks.MODULE$;
        ArrayOps refs = NumberChecks.wrapArray((Object[]) cell.cellInfo.refs);
        TableNameMapper mapper = new TableNameMapper();
        Manifests manifests = Manifests.MODULE$;
        return NumberChecks.wrapArray((Object[]) refs.toArray(mapper, Manifests.of(ClassTags.MODULE$.of(CellRange.class))));
    }

    public CellRefRangesMapper() {}
}
