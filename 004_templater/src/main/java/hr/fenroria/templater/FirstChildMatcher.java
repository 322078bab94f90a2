/*
 * Predicate true when the first entry of a writer's scope parentElements is exactly the captured
 * element instance; ElementBinder filters with it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class FirstChildMatcher extends AbstractFunction implements Function1 {
    private final Element element;

    @Override
    public final Object apply(Object value) {
        return ((TemplateWriter) value).scope.parentElements.getFirst() == this.element;
    }

    public FirstChildMatcher(Element element) {
        super();
        this.element = element;
    }
}
