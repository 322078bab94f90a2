package hr.fenroria.templater;

final class UyClosure13 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementOps.isNotNull(((TemplateWriter)o).scope.element);
    }
    public UyClosure13()
    {
    }
}
