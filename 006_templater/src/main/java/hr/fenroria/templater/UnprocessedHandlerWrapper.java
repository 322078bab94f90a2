/*
 * Adapts a user DocumentFactoryBuilder.UnprocessedTagsHandler to TagAction, forwarding each accept
 * call's tag, templater, tags and value to onUnprocessed.
 */
package hr.fenroria.templater;

final class UnprocessedHandlerWrapper implements TagAction {

    private DocumentFactoryBuilder.UnprocessedTagsHandler handler;

    UnprocessedHandlerWrapper(DocumentFactoryBuilder.UnprocessedTagsHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void accept(String tag, Templater sl, String[] tags, Object value) {
        handler.onUnprocessed(tag, sl, tags, value);
    }
    
}
