package hr.fenroria.templater;

final class UyClosure26 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).hasOption("page-break");
    }
    public UyClosure26()
    {
    }
}
