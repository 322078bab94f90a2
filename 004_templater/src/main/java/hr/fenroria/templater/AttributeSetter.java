/*
 * Sets one attribute on one DOM element each time it is applied: the constructor captures the
 * element and the attribute name, and apply writes the given string as that attribute's value and
 * returns the unit value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class AttributeSetter extends AbstractFunction implements Function1 {
    private final Element element;
    private final String attributeName;

    @Override
    public final Object apply(Object value) {
        // The argument must be a String; any other type fails the cast before the element is
        // touched.
        String attributeValue = (String) value;
        this.element.setAttribute(this.attributeName, attributeValue);
        return UnitValue.VALUE;
    }

    public AttributeSetter(Element element, String attributeName) {
        super();
        this.element = element;
        this.attributeName = attributeName;
    }
}
