/*
 * Scala function mapping a DOM element to the value of its Id attribute, exactly as getAttribute
 * returns it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class IdAttributeGetter extends AbstractFunction1<Element, String> implements Serializable {
    @Override
    public final String apply(Element element) {
        return element.getAttribute("Id");
    }

    public IdAttributeGetter() {
        super();
    }
}
