/*
 * Takes a pair whose second element is a TagList of TemplateWriters and keeps the writers that
 * have at least one element in the set given at construction. Each kept writer is mapped through a
 * KeyedPairMapper built on the pair, and the results are returned wrapped as an array view. The
 * set is read at call time, so changes made to it between calls affect later results.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class WritersInSetCollector extends AbstractFunction implements UnaryFunction
{
    public final HashSet set;
    @Override
    public final Object apply(Object value)
    {
        Pair t = (Pair)value;
        // keeps only writers that own at least one element of the set
        final class HasSelectedElement extends AbstractFunction implements UnaryFunction
        {
            @Override
            public final Object apply(Object o)
            {
                TemplateWriter writer = (TemplateWriter)o;
                HashSet selected = set;
                return StreamOps.exists(Names.asIterable(writer.elements), new SetMembershipFilter(selected));
            }
            public HasSelectedElement()
            {
            }
        }
        ArrayView filtered = NumberChecks.arrayOps((Object[])((TagList)t.second()).toArray()).filter(new HasSelectedElement());
        KeyedPairMapper valueFn = new KeyedPairMapper(t);
        return NumberChecks.arrayOps((Object[])filtered.map(valueFn, ArrayBuilders.builderFor(ClassTags.MODULE$.of(Pair.class))));
    }
    public WritersInSetCollector(HashSet set)
    {
        this.set = set;
    }
}
