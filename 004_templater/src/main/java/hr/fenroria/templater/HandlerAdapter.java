/*
 * Adapts a user IHandler to ValueMatcher. matches returns whatever handle returns, with all four
 * arguments passed through unchanged and in the same order.
 */
package hr.fenroria.templater;

final class HandlerAdapter implements ValueMatcher {
    private IDocumentFactoryBuilder.IHandler handler;

    @Override
    public final boolean matches(Object key, String data, String xmlTemplate, ITemplater originalFile) {
        return this.handler.handle(key, data, xmlTemplate, originalFile);
    }

    HandlerAdapter(IDocumentFactoryBuilder.IHandler handler) {
        this.handler = handler;
    }
}
