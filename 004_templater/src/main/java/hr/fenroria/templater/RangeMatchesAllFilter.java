/*
 * Predicate that is true when no rule in the indexed-cell array fails NotMatchesFilter against the
 * range. An empty rule array therefore yields true.
 */
package hr.fenroria.templater;

final class RangeMatchesAllFilter extends AbstractFunction implements Mapper
{
    private final CellRange.IndexedCell rules[];

    @Override
    public final Object apply(Object v1)
    {
        CellRange cellrange = (CellRange) v1;
        return !ArrayWrappers.arrayOps((Object[]) rules).exists(new NotMatchesFilter(cellrange));
    }

    public RangeMatchesAllFilter(CellRange.IndexedCell aindexedcell[])
    {
        super();
        rules = aindexedcell;
    }
}
