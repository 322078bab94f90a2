/*
 * Swaps a pair: swap returns a new Tuple2 holding the original second value and then the original
 * first. A null pair raises MatchError rather than a NullPointerException.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class PairSwapper extends AbstractFunction implements Function1 {
    public static Tuple2<Object, Element> swap(Tuple2<Element, Object> pair) {
        if (pair != null) {
            return new Tuple2<>(pair.secondValue(), pair.first());
        }
        throw new MatchError(pair);
    }

    @Override
    public final Object apply(Object value) {
        return swap((Tuple2) value);
    }

    public PairSwapper() {}
}
