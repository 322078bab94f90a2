/*
 * Wraps a DOM element so it can serve as a hash key, passing hashing and equality to ElementUtil,
 * which compares the wrapped elements.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementKey {

    public final Element element;

    @Override
    public final int hashCode() {
        int hash = ElementUtil.hashOf(this.element);
        return hash;
    }

    @Override
    public final boolean equals(Object that) {
        return ElementUtil.sameElement(this.element, that);
    }

    public ElementKey(Element elem) {
        this.element = elem;
    }
}
