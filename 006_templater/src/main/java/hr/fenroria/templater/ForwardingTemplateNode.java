/*
 * An XmlElement that keeps a link to a parent element and resolves namespace prefixes through that
 * parent. Every text change is reported to the onChange callback, so the new value reaches the
 * owner. The onClose action is only stored here, and NO_OP serves callers that need no close
 * action.
 */
package hr.fenroria.templater;

import java.util.function.Consumer;

class ForwardingTemplateNode extends XmlElement {
    public static final Runnable NO_OP = () -> {};

    public final XmlElement parent2;
    private final Consumer<String> onChange;
    public final Runnable onClose;

    public ForwardingTemplateNode(XmlElement parent, InternedKey name, String textValue, Consumer<String> onChange, Runnable onClose) {
        super(name, parent.prefix);
        this.parent2 = parent;
        this.text = textValue;
        this.onChange = onChange;
        this.onClose = onClose;
    }

    @Override
    public String findPrefix(String namespaceUri) {
        return parent2.findPrefix(namespaceUri);
    }

    @Override
    public void setTextValue(String value) {
        this.text = value;
        onChange.accept(value);
    }

    @Override
    public void setText(String text) {
        this.text = text;
        onChange.accept(text);
    }
}
