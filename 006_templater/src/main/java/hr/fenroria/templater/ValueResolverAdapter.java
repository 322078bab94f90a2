/*
 * Adapts a DocumentFactoryBuilder.Navigate to ValueResolver: resolve hands the object, related
 * object, name and value to navigate and returns its result.
 */
package hr.fenroria.templater;

final class ValueResolverAdapter implements ValueResolver
{
	ValueResolverAdapter(final DocumentFactoryBuilder.Navigate navigate)
	{
		this.navigate = navigate;
	}
	
	private DocumentFactoryBuilder.Navigate navigate;
	
	@Override
	public final Object resolve(Object object, Object related, String name, String value)
	{
		return navigate.navigate(object, related, name, value);
	}
}
