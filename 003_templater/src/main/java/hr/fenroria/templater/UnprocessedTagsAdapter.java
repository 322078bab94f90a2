/*
 * Adapts a DocumentFactoryBuilder.UnprocessedTagsHandler to the ListBinder interface, passing each
 * tag name, template, args and document straight to the handler.
 */
package hr.fenroria.templater;

final class UnprocessedTagsAdapter implements ListBinder {

    private DocumentFactoryBuilder.UnprocessedTagsHandler unprocessedHandler;

    UnprocessedTagsAdapter( DocumentFactoryBuilder.UnprocessedTagsHandler handler ) {
        this.unprocessedHandler = handler;
    }

    @Override
    public final void onUnprocessed(String tagName, Templater template, String[] args, Object document) {
        this.unprocessedHandler.onUnprocessed(tagName, template, args, document);
    }
}
