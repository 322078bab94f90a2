package hr.fenroria.templater;

/**
 * Adapts a public formatter to the Resolver interface by passing the value and format string
 * straight through to format.
 */
final class FormatterAdapter implements Resolver {

	private IDocumentFactoryBuilder.IFormatter formatter;

	FormatterAdapter(IDocumentFactoryBuilder.IFormatter formatter) {
		this.formatter = formatter;
	}

	@Override
	public Object resolve(Object value, String formatString) {
		return formatter.format(value, formatString);
	}
}
