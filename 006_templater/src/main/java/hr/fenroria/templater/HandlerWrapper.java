/*
 * Adapts a user DocumentFactoryBuilder.Handler to the internal Handler interface, forwarding every
 * argument and replacing a null outcome with Handled.NOTHING, so callers always receive a result.
 */
package hr.fenroria.templater;

final class HandlerWrapper implements Handler
{

	private DocumentFactoryBuilder.Handler handler; 
	
	HandlerWrapper(DocumentFactoryBuilder.Handler handler)
	{
		this.handler = handler;
	}
	
	@Override
	public final Handled handle(Object value, String tag, String pattern, int length, Templater sl)
	{		
		Handled outcome = handler.handle(value, tag, pattern, length, sl);
		// return default result if handler returned null
		if(outcome != null) {
			return outcome;
		}
		
		return Handled.NOTHING;
	}
}
