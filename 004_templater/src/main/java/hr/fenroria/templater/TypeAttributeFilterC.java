/*
 * Predicate that is true when a relationship element's Type equals
 * DomUtil$.MODULE$.packageRelationType; a null Type matches only a null constant.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TypeAttributeFilterC extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        String attribute = ((Element) v1).getAttribute("Type");
        String str = DomUtil$.MODULE$.packageRelationType;
        return attribute == null ? str == null : attribute.equals(str);
    }

    public TypeAttributeFilterC() {}
}
