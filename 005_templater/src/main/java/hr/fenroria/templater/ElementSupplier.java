/*
 * Zero-argument function that returns the same element captured at construction, so a fixed
 * element can serve where a lazy default is expected.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class ElementSupplier extends AbstractFunction0<Element> implements Serializable {
    private final Element element;

    public ElementSupplier(Element element) {
        this.element = element;
    }

    @Override
    public final Element apply() {
        return this.element;
    }
}
