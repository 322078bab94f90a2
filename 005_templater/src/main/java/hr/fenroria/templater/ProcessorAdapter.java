package hr.fenroria.templater;

import scala.Option;

/**
 * Adapts a typed processor to FillHandler, calling it only when the value is non-null and its
 * runtime class is the registered type or a subtype of it. Any other value returns false without a
 * call, and the Option argument is never read.
 */
final class ProcessorAdapter implements FillHandler {

	private Class type;
	private IDocumentFactoryBuilder.IProcessor processor;

	ProcessorAdapter(Class type, IDocumentFactoryBuilder.IProcessor processor) {
		this.type = type;
		this.processor = processor;
	}

	@Override
	public boolean handle(final String query, final ITemplater callback, final Object o, final Option option) {
		if (o != null && this.type.isAssignableFrom(o.getClass())) {
			return this.processor.tryProcess(query, callback, o);
		} else {
			return false;
		}
	}
}
