package hr.fenroria.templater;

final class MsClosure33 extends AbstractFunction implements Mapper
{
    private final CellRange.IndexedCell rules[];

    @Override
    public final Object apply(Object v1)
    {
        CellRange cellrange = (CellRange) v1;
        return !ArrayWrappers.arrayOps((Object[]) rules).exists(new NotMatchesFilter(cellrange));
    }

    public MsClosure33(CellRange.IndexedCell aindexedcell[])
    {
        rules = aindexedcell;
        super();
    }
}
