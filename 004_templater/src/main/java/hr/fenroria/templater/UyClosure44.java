package hr.fenroria.templater;

final class UyClosure44 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        TemplateWriter sc;
        if((sc=(TemplateWriter)o).scope.repeating)
        {
            return new Box<>(sc.scope.items.getFirst());
        }
        return EmptyValue.MODULE$;
    }
    public UyClosure44()
    {
    }
}
