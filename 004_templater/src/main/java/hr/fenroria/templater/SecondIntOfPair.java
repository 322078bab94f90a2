/*
 * Maps a pair to its second member as an int. A null input raises MatchError carrying that null
 * instead.
 */
package hr.fenroria.templater;

final class SecondIntOfPair extends AbstractFunction implements Mapper
{

    @Override
    public final Object apply(Object v1)
    {
        Tuple2 tuple;
        if ((tuple = (Tuple2) v1) != null)
        {
            return tuple.secondAsInt();
        }
        throw new MatchError(tuple);
    }

    public SecondIntOfPair()
    {
    }
}
