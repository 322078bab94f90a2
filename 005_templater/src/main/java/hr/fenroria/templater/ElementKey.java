/*
 * Wraps a DOM element so it can serve as a hash key. Its hash and equality come from ElementUtil,
 * which compares the wrapped elements with equals.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementKey {
    public final Element element;

    @Override
    public final int hashCode() {
        return ElementUtil.hashCodeOf(element);
    }

    @Override
    public final boolean equals(final Object other) {
        return ElementUtil.equalsElement(element, other);
    }

    public ElementKey(final Element element) {
        this.element = element;
    }
}
