/*
 * Predicate that is true when a writer's scope context node, passed through ElementOps.wrap, is
 * the same instance as the captured element passed through the same wrap.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementIdentityMatcher extends AbstractFunction implements Function1 {
    private final Element element;

    @Override
    public final Object apply(Object value) {
        TemplateWriter writer = (TemplateWriter) value;
        Element contextElement = ElementOps.wrap(writer.scope.contextNode);
        return contextElement == ElementOps.wrap(this.element);
    }

    public ElementIdentityMatcher(Element element) {
        super();
        this.element = element;
    }
}
