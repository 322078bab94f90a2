package hr.fenroria.templater;

final class UyClosure50 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return !((TemplateWriter)o).unmarked;
    }
    public UyClosure50()
    {
    }
}
