/*
 * No-argument function that always returns the element captured at construction, so a fixed
 * element can be passed wherever a Scala Function0 is expected.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class ElementSupplier2 extends AbstractFunction0<Element> implements Serializable {
    private final Element element;

    @Override
    public final Element apply() {
        return this.element;
    }

    public ElementSupplier2(Element element) {
        super();
        this.element = element;
    }
}
