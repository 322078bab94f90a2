/*
 * Forwards each value it is applied to into the fixed TemplateCell's setValue and returns Unit, so
 * it can serve as a foreach action.
 */
package hr.fenroria.templater;

final class TemplateCellValueSetter extends AbstractFunction implements UnaryFunction
{
    private final TemplateCell cell;
    @Override
    public final Object apply(Object value)
    {
        cell.setValue(value);
        return UnitValue.value;
    }
    public TemplateCellValueSetter(TemplateCell cell)
    {
        this.cell = cell;
    }
}
