package hr.fenroria.templater;

/**
 * Adapts a public handler to Matcher2 and reports a match exactly when the handler's handle call
 * returns true.
 */
final class HandlerAdapter implements Matcher2 {

	private IDocumentFactoryBuilder.IHandler handler;

	HandlerAdapter(IDocumentFactoryBuilder.IHandler handler) {
		this.handler = handler;
	}

	@Override
	public boolean matches(Object context, String query, String key, ITemplater callback) {
		return this.handler.handle(context, query, key, callback);
	}
}
