/*
 * Decides whether a part belongs in the result of Workbook.findPartsByContentTypes: its systemId
 * is in the collected name set, or the optional predicate returns true for it.
 */
package hr.fenroria.templater;

final class PartAllowedFilter extends AbstractFunction implements Mapper {
    private final Maybe predicate;
    private final PartSetBuilder builder;

    @Override
    public final Object apply(Object o) {
        DocumentSource source = (DocumentSource) o;
        // The || short-circuits, so the predicate runs only for parts whose name is not already in
        // the set, and never when the Maybe is empty.
        return builder.contains(source.systemId) || predicate.isDefined() && DefaultUnprocessedHandler.toBoolean(((UnaryFunction) predicate.get()).apply(source));
    }

    public PartAllowedFilter(Maybe predicate, PartSetBuilder builder) {
        this.predicate = predicate;
        this.builder = builder;
    }
}
