/*
 * Predicate over template writers that is true only when exactly one of the current scope's
 * candidate elements is in the lookup set. No matches, or several, give false.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SingleCandidateInSetFilter extends AbstractFunction implements UnaryFunction
{
    public final LookupSet lookup;
    @Override
    public final Object apply(Object o)
    {
        TemplateWriter writer = (TemplateWriter)o;
        final class InLookup extends AbstractFunction implements UnaryFunction
        {
            @Override
            public final Object apply(Object value)
            {
                Element element = (Element)value;
                return lookup.contains(element);
            }
            public InLookup()
            {
            }
        }
        // The count runs over the candidates as listed, so the same element listed twice and found
        // in the set counts as two.
        return StreamOps.count(Names.asIterable(writer.scope.candidates), new InLookup()) == 1;
    }
    public SingleCandidateInSetFilter(LookupSet lookup)
    {
        this.lookup = lookup;
    }
}
