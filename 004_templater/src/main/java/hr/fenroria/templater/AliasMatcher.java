/*
 * Tests whether a writer's options alias equals the captured alias; two nulls count as a match,
 * while null against non-null does not.
 */
package hr.fenroria.templater;

final class AliasMatcher extends AbstractFunction implements UnaryFunction
{
    private final String alias;
    @Override
    public final Object apply(Object value)
    {
        String found = ((TemplateWriter)value).options.alias;
        String wanted = alias;
        return found == null ? wanted == null : found.equals(wanted);
    }
    public AliasMatcher(String alias)
    {
        this.alias = alias;
    }
}
