/*
 * Maps a pair to its first member cast to a DOM Element; a null pair throws NullPointerException.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class PairFirstElement extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return (Element)((Pair)o).first();
    }
    public PairFirstElement()
    {
    }
}
