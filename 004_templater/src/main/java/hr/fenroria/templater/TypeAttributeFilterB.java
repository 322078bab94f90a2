/*
 * Predicate that is true when a relationship element's Type equals
 * DomUtil$.MODULE$.embeddingRelationType; a null Type matches only a null constant.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TypeAttributeFilterB extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        String attribute = ((Element) v1).getAttribute("Type");
        String str = DomUtil$.MODULE$.embeddingRelationType;
        return attribute == null ? str == null : attribute.equals(str);
    }

    public TypeAttributeFilterB() {}
}
