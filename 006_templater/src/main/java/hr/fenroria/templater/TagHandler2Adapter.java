/*
 * Wraps a DocumentFactoryBuilder.Handler as a TagHandler2 and forwards every argument unchanged.
 */
package hr.fenroria.templater;

final class TagHandler2Adapter implements TagHandler2
{
	private DocumentFactoryBuilder.Handler handler;
	
	TagHandler2Adapter(DocumentFactoryBuilder.Handler handler)
	{
		this.handler = handler;
	}
	
	@Override
	public final Handled handle(Object object, String tag, String value, int index, Templater templater)
	{
		Handled result = handler.handle(object, tag, value, index, templater);
		// A null result from the handler becomes Handled.NOTHING, so callers never receive null.
		return result != null ? result : Handled.NOTHING;		
	}
}
