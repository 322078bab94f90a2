/*
 * Lets a DocumentFactoryBuilder.Formatter serve as a PropertyAccessor; get returns whatever format
 * yields for the object and property name.
 */
package hr.fenroria.templater;

final class PropertyAccessorAdapter implements PropertyAccessor
{
	private DocumentFactoryBuilder.Formatter formatter;

	PropertyAccessorAdapter(final DocumentFactoryBuilder.Formatter formatter)
	{
		this.formatter = formatter;
	}
	
	@Override
	public final Object get(final Object object, final String name)
	{
		return formatter.format(object, name);
	}
}
