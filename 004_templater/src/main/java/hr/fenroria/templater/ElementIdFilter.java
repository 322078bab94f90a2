/*
 * Predicate over DOM elements that keeps those whose Id attribute equals criteria.id.
 */
package hr.fenroria.templater;

import java.util.Objects;

import org.w3c.dom.Element;

final class ElementIdFilter extends AbstractFunction implements Function1 {
    private final ElementIdCriteria criteria;

    public final boolean matches(Element arg0) {
        // Objects.equals avoids a NullPointerException when either side is null.
        return Objects.equals(arg0.getAttribute("Id"), criteria.id);
    }

    @Override
    public final Object apply(Object arg1) {
        return this.matches((Element) arg1);
    }

    public ElementIdFilter(ElementIdCriteria criteria) {
        this.criteria = criteria;
    }
}
