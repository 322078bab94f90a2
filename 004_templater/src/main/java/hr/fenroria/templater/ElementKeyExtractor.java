/*
 * Key function returning a writer's scope node through ElementOps.wrap; SharedTableResolver uses
 * it with minBy to choose the boundary writers.
 */
package hr.fenroria.templater;

final class ElementKeyExtractor extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object value) {
        TemplateWriter writer = (TemplateWriter) value;
        return ElementOps.wrap(writer.scope.node);
    }

    public ElementKeyExtractor() {}
}
