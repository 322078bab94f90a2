/*
 * Predicate on a pair whose second member is an int index. It is true when that index lies in the
 * inclusive range fixed at construction; for example, with bounds 2 and 5, indexes 2 and 5 pass
 * and 6 fails.
 */
package hr.fenroria.templater;

final class IndexInRangeFilter extends AbstractFunction implements Mapper
{
    private final int minIndex;
    private final int maxIndex;

    @Override
    public final Object apply(Object v1)
    {
        Tuple2 tuple = (Tuple2) v1;
        if (tuple != null)
        {
            return tuple.secondAsInt() >= minIndex && tuple.secondAsInt() <= maxIndex;
        }
        // A null pair raises MatchError instead of returning false.
        throw new MatchError(tuple);
    }

    public IndexInRangeFilter(int i, int j)
    {
        super();
        minIndex = i;
        maxIndex = j;
    }
}
