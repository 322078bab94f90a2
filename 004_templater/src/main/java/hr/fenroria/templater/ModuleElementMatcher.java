/*
 * Predicate true when a writer's scope context node, through ElementOps.wrap, is the captured
 * element instance; NestedListBinder selects writers with it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ModuleElementMatcher extends AbstractFunction implements Function1 {
    private final Element element;

    @Override
    public final Object apply(Object value) {
        TemplateWriter writer = (TemplateWriter) value;
        return ElementOps.wrap(writer.scope.contextNode) == this.element;
    }

    public ModuleElementMatcher(Element element) {
        super();
        this.element = element;
    }
}
