/*
 * Zero-argument function that returns the same element given to its constructor, so a fixed DOM
 * element can be passed where a Function0 is required.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class ElementSupplier extends AbstractFunction0<Element> implements Serializable
{
    private final Element element$1;

    @Override
    public final Element apply() {
        return this.element$1;
    }

    public ElementSupplier(Element element$1) {
        this.element$1 = element$1;
    }
}
