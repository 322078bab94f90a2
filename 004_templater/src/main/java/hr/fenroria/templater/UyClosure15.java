package hr.fenroria.templater;

final class UyClosure15 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementOps.toOption(((TemplateWriter)o).scope.element);
    }
    public UyClosure15()
    {
    }
}
