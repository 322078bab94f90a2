/*
 * Maps a pair to the result of its secondValue method; a null pair throws MatchFailure.
 */
package hr.fenroria.templater;

final class PairSecondValueGetter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object z)
    {
        Pair t;
        if ((t=(Pair)z) != null) return t.secondValue();
        else throw new MatchFailure(t);
    }
    public PairSecondValueGetter()
    {
    }
}
