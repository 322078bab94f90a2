package hr.fenroria.templater;

final class UyClosure5 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).scope.repeating;
    }
    public UyClosure5()
    {
    }
}
