/*
 * Returns the first component of a tuple as a document source; a null tuple throws MatchError
 * instead of returning null.
 */
package hr.fenroria.templater;

final class FirstSourceOfPair2 extends AbstractFunction implements Mapper
{

    @Override
    public final Object apply(Object v1)
    {
        Tuple2 tuple;
        if ((tuple = (Tuple2) v1) != null)
        {
            return (DocumentSource) tuple.first();
        }
        throw new MatchError(tuple);
    }

    public FirstSourceOfPair2()
    {
    }
}
