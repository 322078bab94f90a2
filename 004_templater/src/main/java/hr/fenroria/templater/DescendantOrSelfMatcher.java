/*
 * Predicate that is true when the given element is the captured element itself, or has it among
 * its DomUtil ancestors, that is, lies inside its subtree.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class DescendantOrSelfMatcher extends AbstractFunction implements Function1 {
    private final Element element;

    @Override
    public final Object apply(Object value) {
        Element candidate = (Element) value;
        return candidate == this.element || DomUtil.INSTANCE.ancestors(candidate).contains(this.element);
    }

    public DescendantOrSelfMatcher(Element element) {
        super();
        this.element = element;
    }
}
