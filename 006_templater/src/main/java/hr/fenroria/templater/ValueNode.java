/*
 * A forwarding node that also carries a typed value, stored from the constructor's invoker
 * argument.
 */
package hr.fenroria.templater;

import java.util.function.Consumer;

final class ValueNode<T> extends ForwardingTemplateNode {
    public final T value;

    public ValueNode(XmlElement parent, InternedKey name, String textValue, Consumer<String> onChange, Runnable onClose, T invoker) {
        super(parent, name, textValue, onChange, onClose);
        this.value = invoker;
    }
}
