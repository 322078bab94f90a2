/*
 * For a pair headed by a word templater, writes every list entry that ReferenceMatcher accepts for
 * that pair through ReferenceWriter. Only after that does it render the templater. A null pair
 * throws MatchFailure.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class CopyReferenceRenderer extends AbstractFunction implements UnaryFunction
{
    private final ArrayList list;
    @Override
    public final Object apply(Object arg)
    {
        Pair pair;
        if((pair = (Pair)arg) != null)
        {
            StreamOps.forEach(Names.asIterable(StreamOps.filter(Names.asIterable(list),
            new ReferenceMatcher(pair))), new ReferenceWriter(pair));
            ((WordTemplater)pair.first()).render();
            return UnitValue.value;
        }
        else throw new MatchFailure(pair);
    }
    public CopyReferenceRenderer(ArrayList list)
    {
        this.list = list;
    }
}
