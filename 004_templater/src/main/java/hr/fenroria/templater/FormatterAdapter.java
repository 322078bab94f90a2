/*
 * Adapts a user IFormatter to Resolver by passing the value and format straight through and
 * returning the formatter's result unchanged.
 */
package hr.fenroria.templater;

final class FormatterAdapter implements Resolver {
    private IDocumentFactoryBuilder.IFormatter formatter;

    @Override
    public final Object resolve(Object value, String format) {
        return this.formatter.format(value, format);
    }

    FormatterAdapter(IDocumentFactoryBuilder.IFormatter formatter) {
        this.formatter = formatter;
    }
}
