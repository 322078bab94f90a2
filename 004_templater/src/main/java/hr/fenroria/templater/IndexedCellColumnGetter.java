/*
 * Maps an indexed cell to its column field, to serve as a mapping function.
 */
package hr.fenroria.templater;

final class IndexedCellColumnGetter extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        return ((CellRange.IndexedCell) v1).column;
    }

    public IndexedCellColumnGetter()
    {
    }
}
