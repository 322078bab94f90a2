package hr.fenroria.templater;

final class UyClosure2 extends AbstractFunction implements UnaryFunction
{
    private final TemplateCell cell;
    @Override
    public final Object apply(Object value)
    {
        cell.setValue(value);
        return UnitValue.value;
    }
    public UyClosure2(TemplateCell cell)
    {
        this.cell = cell;
    }
}
