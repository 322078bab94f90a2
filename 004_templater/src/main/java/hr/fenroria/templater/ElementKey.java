/*
 * A key object around one Element. Its hashCode is the element's own hashCode, and its equals
 * holds only against another ElementKey whose element is equal or likewise null, both computed
 * through ElementOps.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementKey
{
    public final Element element;

    @Override
    public final int hashCode() {
        final ElementOps instance = ElementOps.INSTANCE;
        return ElementOps.hashCodeOf(this.element);
    }

    @Override
    public final boolean equals(final Object anotherObject) {
        final ElementOps instance = ElementOps.INSTANCE;
        return ElementOps.equalsElement(this.element, anotherObject);
    }

    public ElementKey(final Element element) {
        super();
        this.element = element;
    }
}
