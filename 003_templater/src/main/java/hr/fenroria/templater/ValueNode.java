/*
 * An ObservableNode that also carries a typed value beside its text; the value is fixed at
 * construction.
 */
package hr.fenroria.templater;

import java.util.function.Consumer;

final class ValueNode<T> extends ObservableNode {

    public final T value;

    public ValueNode(TemplateNode owner, QualifiedName qName, String text,
                     Consumer<String> listener, Runnable onDispose, T value) {
        super(owner, qName, text, listener, onDispose);
        this.value = value;
    }

}
