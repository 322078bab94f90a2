/*
 * Applies a DocumentFactoryBuilder.Processor only to subjects of its type or a subtype, and
 * returns false for any other subject.
 */
package hr.fenroria.templater;

final class TypedProcessor<T> implements Item2
{
	private final Class<T> type;
	private final DocumentFactoryBuilder.Processor<T> processor;

	TypedProcessor(Class<T> type, DocumentFactoryBuilder.Processor<T> processor)
	{
		this.type = type;
		this.processor = processor;
	}

	@Override
	public final boolean process(String name, TemplateContext context, Object subject, Boolean fatal)
	{
		// isAssignableFrom accepts subclasses and implementations, for example an Integer subject
		// when the type is Number; a null subject returns false.
		if (subject != null && type.isAssignableFrom(subject.getClass()))
			return processor.tryProcess(name, context, (T)subject);
		return false;
	}
}
