/*
 * Maps a template writer to the number of items in its current scope.
 */
package hr.fenroria.templater;

final class ScopeItemCount extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).scope.items.size();
    }
    public ScopeItemCount()
    {
    }
}
