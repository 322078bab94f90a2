/*
 * Maps a template writer to the unwrapped wrapper of its current scope.
 */
package hr.fenroria.templater;

final class ScopeWrapperGetter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementOps.unwrap(((TemplateWriter)o).scope.wrapper);
    }
    public ScopeWrapperGetter()
    {
    }
}
