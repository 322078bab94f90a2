package hr.fenroria.templater;

final class UyClosure43 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).scope.relationships;
    }
    public UyClosure43()
    {
    }
}
