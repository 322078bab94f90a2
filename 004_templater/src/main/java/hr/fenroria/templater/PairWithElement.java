/*
 * Pairs each writer with the captured tuple, returning a new Tuple2 whose first slot is the tuple
 * and whose second is the writer.
 */
package hr.fenroria.templater;

final class PairWithElement extends AbstractFunction implements Function1 {
    private final Tuple2 pair;

    @Override
    public final Object apply(Object value) {
        TemplateWriter writer = (TemplateWriter) value;
        return new Tuple2<>(this.pair, writer);
    }

    public PairWithElement(Tuple2 pair) {
        super();
        this.pair = pair;
    }
}
