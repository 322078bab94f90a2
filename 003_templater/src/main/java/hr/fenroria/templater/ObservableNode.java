/*
 * A TemplateNode that reports text changes: setText and setTextValue both store the new text and
 * then pass it to the listener. Prefix lookup is delegated to the owning node, whose prefix the
 * node also takes at construction. It carries an onDispose callback, with NOOP as a do-nothing
 * default.
 */
package hr.fenroria.templater;

import java.util.function.Consumer;

class ObservableNode extends TemplateNode {

    public final TemplateNode owner;
    private final Consumer<String> listener;
    public final Runnable onDispose;

    public static final Runnable NOOP = () -> {};

    public ObservableNode(TemplateNode owner, QualifiedName qName, String value,
                          Consumer<String> listener, Runnable onDispose) {
        super(qName, owner.prefix);

        this.owner = owner;
        // The initial text is assigned directly, so construction does not fire the listener.
        this.text = value;
        this.listener = listener;
        this.onDispose = onDispose;
    }

    @Override
    public final String findPrefix(String namespaceUrl) {
        return owner.findPrefix(namespaceUrl);
    }

    @Override
    public final void setTextValue(String text) {
        this.text = text;
        listener.accept(text);
    }
    @Override
    public final void setText(String text) {
        this.text = text;
        listener.accept(text);
    }

}
