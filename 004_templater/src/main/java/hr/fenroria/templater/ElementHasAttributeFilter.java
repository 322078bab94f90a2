/*
 * Predicate that is true when an element carries the attribute named by
 * DomUtil$.MODULE$.relationIdAttr.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementHasAttributeFilter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        return ((Element) v1).hasAttribute(DomUtil$.MODULE$.relationIdAttr);
    }

    public ElementHasAttributeFilter() {}
}
