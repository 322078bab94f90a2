/*
 * Exposes a DocumentFactoryBuilder.LowLevelReplacer as a MethodInvoker: invoke passes the object,
 * name and parameters straight to replace and returns its result.
 */
package hr.fenroria.templater;

final class MethodInvokerAdapter implements MethodInvoker
{
	private DocumentFactoryBuilder.LowLevelReplacer replacer;

	MethodInvokerAdapter(DocumentFactoryBuilder.LowLevelReplacer replacer)
	{
		this.replacer = replacer;
	}
	
	@Override
	public final Object invoke(final Object object, final String name, final String[] parameters)
	{
		return replacer.replace(object, name, parameters);
	}
}
