package hr.fenroria.templater;

final class UyClosure31 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).scope.items.size();
    }
    public UyClosure31()
    {
    }
}
