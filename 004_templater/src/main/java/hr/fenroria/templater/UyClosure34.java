package hr.fenroria.templater;

final class UyClosure34 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).hasOption("page");
    }
    public UyClosure34()
    {
    }
}
