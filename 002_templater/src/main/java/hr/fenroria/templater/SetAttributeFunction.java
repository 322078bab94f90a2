/*
 * Writes each string it receives into the captured element under the fixed attribute name; applied
 * to several values, only the last remains, since setAttribute replaces an existing value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SetAttributeFunction extends AbstractFunction1<String, BoxedUnit> implements Serializable {
    private final Element element;
    private final String attributeName;

    @Override
    public final Object apply(Object v1) {
        String s = (String) v1;
        element.setAttribute(attributeName, s);
        return BoxedUnit.UNIT;
    }

    public SetAttributeFunction(Element element, String s) {
        super();
        this.element = element;
        attributeName = s;
    }
}
