/*
 * Predicate that tests whether a DOM element's relation id attribute, read through
 * DomUtil$.MODULE$.relationIdAttr, equals the id captured at construction, and returns a boxed
 * Boolean.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class AttributeValueFilterA extends AbstractFunction implements Mapper {
    private final String attributeValue;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        AttributeValueFilterA attributeValueFilterA = this;
        String attribute = element.getAttribute(DomUtil$.MODULE$.relationIdAttr);
        String str = attributeValueFilterA.attributeValue;
        // The comparison handles null: a null attribute matches only a null expected id, otherwise
        // String.equals decides.
        return attribute == null ? str == null : attribute.equals(str);
    }

    public AttributeValueFilterA(String attributeValue) {
        this.attributeValue = attributeValue;
    }
}
