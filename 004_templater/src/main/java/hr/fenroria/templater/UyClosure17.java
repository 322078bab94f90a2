package hr.fenroria.templater;

final class UyClosure17 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).hasOption("no-repeat");
    }
    public UyClosure17()
    {
    }
}
