package hr.fenroria.templater;

final class UyClosure28 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementOps.unwrap(((TemplateWriter)o).scope.wrapper);
    }
    public UyClosure28()
    {
    }
}
