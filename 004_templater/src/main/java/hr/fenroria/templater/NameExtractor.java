/*
 * Returns a writer's options alias; ColumnValueResolver maps writers through it to build its name
 * array.
 */
package hr.fenroria.templater;

final class NameExtractor extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object value) {
        return ((TemplateWriter) value).options.alias;
    }

    public NameExtractor() {}
}
