/*
 * Maps a pair to its second member cast to a DOM Element. A null pair throws MatchFailure, and a
 * non-Element member fails the cast.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class PairSecondElement extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object z)
    {
        Pair t;
        if ((t=(Pair)z) != null) return (Element)t.second();
        else throw new MatchFailure(t);
    }
    public PairSecondElement()
    {
    }
}
