package hr.fenroria.templater;

final class UyClosure42 extends AbstractFunction implements UnaryFunction
{
    private final String alias;
    @Override
    public final Object apply(Object value)
    {
        String found = ((TemplateWriter)value).options.alias;
        String wanted = alias;
        return found == null ? wanted == null : found.equals(wanted);
    }
    public UyClosure42(String alias)
    {
        this.alias = alias;
    }
}
