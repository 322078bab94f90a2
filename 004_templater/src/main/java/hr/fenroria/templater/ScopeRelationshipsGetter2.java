/*
 * Maps a template writer to the relationships held by its current scope.
 */
package hr.fenroria.templater;

final class ScopeRelationshipsGetter2 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).scope.relationships;
    }
    public ScopeRelationshipsGetter2()
    {
    }
}
