/*
 * Predicate over template writers that is true only when the current scope repeats and has no
 * element.
 */
package hr.fenroria.templater;

final class RepeatingWithoutElementFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        TemplateWriter sc;
        boolean nullElement;
        // The element check runs only for repeating scopes, because && stops at a false flag.
        nullElement = (sc = (TemplateWriter)o).scope.repeating &&
        ElementOps.isNull(sc.scope.element);
        return nullElement;
    }
    public RepeatingWithoutElementFilter()
    {
    }
}
