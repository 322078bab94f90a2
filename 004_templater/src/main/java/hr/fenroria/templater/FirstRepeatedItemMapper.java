/*
 * Returns the first scope item of a repeating writer in a Box, and the empty value for a writer
 * that is not repeating.
 */
package hr.fenroria.templater;

final class FirstRepeatedItemMapper extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        TemplateWriter sc;
        if((sc=(TemplateWriter)o).scope.repeating)
        {
            return new Box<>(sc.scope.items.getFirst());
        }
        return EmptyValue.MODULE$;
    }
    public FirstRepeatedItemMapper()
    {
    }
}
