/*
 * Adapts a DocumentFactoryBuilder.Formatter to the Preprocessor interface, passing each input and
 * format string through unchanged.
 */
package hr.fenroria.templater;

final class FormatterAdapter implements Preprocessor {

    private DocumentFactoryBuilder.Formatter formatter;

    FormatterAdapter( DocumentFactoryBuilder.Formatter formatter ) {
        this.formatter = formatter;
    }

    @Override
    public final Object format( Object input, String format ) {
        return this.formatter.format( input, format );
    }
}
