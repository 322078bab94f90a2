/*
 * Maps a template cell to an array-ops view over its cell info dependencies array.
 */
package hr.fenroria.templater;

final class CellDependenciesExtractor extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        TemplateCell templatecell = (TemplateCell) v1;
        return ArrayWrappers.arrayOps((Object[]) templatecell.cellInfo.dependencies);
    }

    public CellDependenciesExtractor()
    {
    }
}
