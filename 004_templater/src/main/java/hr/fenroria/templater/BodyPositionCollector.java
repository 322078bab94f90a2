/*
 * For a (writer, flag, node) triple, finds the first element that is also in the shared list and
 * yields it with its list position as an iterable of zero or one entry. The flag decides whether
 * the search runs over the writer's scope candidates or over the node's child elements. Both
 * branches use the same membership test against the list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class BodyPositionCollector extends AbstractFunction implements UnaryFunction
{
    /**
     * The list that both decides membership and supplies the position through indexOf.
     */
    public final ArrayList list;
    @Override
    public final Object apply(Object value)
    {
        Triple z;
        // A null triple throws MatchFailure instead of yielding an empty result.
        if((z = (Triple)value) != null)
        {
            final OptionalValue option;
            // True searches the writer's scope candidates, and false searches the child elements
            // of the third component; in both cases the first hit in iteration order wins.
            if(BoxedValues.toBoolean(z.second))
            {
                final class CandidateFilter extends AbstractFunction<Object, Object> implements UnaryFunction
                {
                    @Override
                    public final Object apply(Object element2)
                    {
                        return list.contains(element2);
                    }
                    public CandidateFilter()
                    {
                    }
                }
                option = CollectionOps.first(Names.asIterable((Collection)((TemplateWriter)z.first).scope.candidates), new CandidateFilter());
            }
            else
            {
                final class ChildFilter extends AbstractFunction<Object, Object> implements UnaryFunction
                {
                    @Override
                    public final Object apply(Object element2)
                    {
                        return list.contains(element2);
                    }
                    public ChildFilter()
                    {
                    }
                }
                option = CollectionOps.first(Names.asIterable((Collection)XmlNodes.elementsOf(DomUtil.wrap((Node)z.third))), new ChildFilter());
            }
            // pairs the found element with its position in the list
            final class IndexPairer extends AbstractFunction<Element, Pair<Element, Object>> implements UnaryFunction
            {
                @Override
                public final Pair<Element, Object> apply(Element element3)
                {
                    // The element was found by contains on this same list, so indexOf returns its
                    // first equal position, which is non-negative.
                    int position = list.indexOf(element3);
                    return new Pair<>(element3, position);
                }
                public IndexPairer()
                {
                }
            }
            IndexPairer indexOf = new IndexPairer();
            // An empty search stays empty and the pairing step is skipped.
            OptionalValue indexedPair = !option.isEmpty() ? new Box<>(indexOf.apply((Element)option.get())) : EmptyValue.MODULE$;
            new PairSwapper();
            // The (element, index) pair goes through PairSwapper.swap before being wrapped, and a
            // missing result becomes an empty iterable rather than null.
            return OptionUtil.toIterable(!indexedPair.isEmpty() ? new Box(PairSwapper.swap((Pair)indexedPair.get())) : EmptyValue.MODULE$);
        }
        else throw new MatchFailure(z);
    }
    public BodyPositionCollector(ArrayList list)
    {
        this.list = list;
    }
}
