package hr.fenroria.templater;

/**
 * Maps a cell range to its cell count, columns times rows; 3 columns by 4 rows gives 12.
 */
final class RangeAreaFunction extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        CellRange cellrange;
        return (cellrange = (CellRange) v1).columnCount() * cellrange.rowCount();
    }

    public RangeAreaFunction()
    {
    }
}
