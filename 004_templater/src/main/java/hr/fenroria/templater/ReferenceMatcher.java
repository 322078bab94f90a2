/*
 * Predicate true when a CloneData's index is the very object held in the captured pair's second
 * slot, compared by reference.
 */
package hr.fenroria.templater;

final class ReferenceMatcher extends AbstractFunction implements Function1 {
    private final Tuple2 pair;

    @Override
    public final Object apply(Object value) {
        return ((TemplateRenderer.CloneData) value).index == this.pair.secondValue();
    }

    public ReferenceMatcher(Tuple2 pair) {
        super();
        this.pair = pair;
    }
}
