/*
 * Maps an indexed cell to its row field, to serve as a mapping function.
 */
package hr.fenroria.templater;

final class IndexedCellRowGetter extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        return ((CellRange.IndexedCell) v1).row;
    }

    public IndexedCellRowGetter()
    {
    }
}
