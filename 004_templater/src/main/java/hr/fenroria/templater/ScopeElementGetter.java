/*
 * Maps a template writer to its current scope's element, turned into an option by ElementOps.
 */
package hr.fenroria.templater;

final class ScopeElementGetter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementOps.toOption(((TemplateWriter)o).scope.element);
    }
    public ScopeElementGetter()
    {
    }
}
