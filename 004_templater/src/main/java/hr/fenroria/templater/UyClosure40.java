package hr.fenroria.templater;

final class UyClosure40 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).scope.relationships;
    }
    public UyClosure40()
    {
    }
}
