/*
 * Adapts a DocumentFactoryBuilder.Handler to the TagProcessor interface, forwarding every argument
 * unchanged.
 */
package hr.fenroria.templater;

final class HandlerAdapter implements TagProcessor {

    private DocumentFactoryBuilder.Handler handler;

    HandlerAdapter( DocumentFactoryBuilder.Handler handler ) {
        this.handler = handler;
    }

    @Override
    public final Handled handle( Object doc, String bindingContext, String tagString, int offset, Templater parent ) {
        Handled processed = this.handler.handle(doc, bindingContext, tagString, offset, parent);
        // A null result from the handler becomes Handled.NOTHING, so callers of handle never
        // receive null.
        if (processed == null) {
            processed = Handled.NOTHING;
        }
        return processed;
    }
}
