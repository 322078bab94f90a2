/*
 * Adapts a user IUnprocessedTagsHandler to OutputSink and forwards all four arguments unchanged.
 * DocumentFactoryBuilder.onUnprocessed installs it in place of DefaultUnprocessedHandler.
 */
package hr.fenroria.templater;

final class UnprocessedHandlerAdapter implements OutputSink {
    private IDocumentFactoryBuilder.IUnprocessedTagsHandler handler;

    @Override
    public final void onUnprocessed(String _template, ITemplater templater, String[] unprocessed, Object data) {
        this.handler.onUnprocessed(_template, templater, unprocessed, data);
    }

    UnprocessedHandlerAdapter(IDocumentFactoryBuilder.IUnprocessedTagsHandler handler) {
        this.handler = handler;
    }
}
