/*
 * Adds an immutable typed payload to a forwarding template node; all other arguments pass
 * unchanged to the parent constructor.
 */
package hr.fenroria.templater;

import java.util.function.Consumer;

/**
 * A template node marker which carries an attached {@link #value}.
 */
final class ValueBinding<T> extends ForwardingTemplateNode {
	public final T value;

	public ValueBinding(XmlElement targetElement, InternedKey type, String fieldPath, Consumer<String> setValue, Runnable remove, T value) {
		super(targetElement, type, fieldPath, setValue, remove);
		this.value = value;
	}
}
