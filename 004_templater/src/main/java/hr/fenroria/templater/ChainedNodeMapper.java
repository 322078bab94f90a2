/*
 * Flattens a nested pair ((a, b), c), d into the Tuple4 (a, b, c, d), throwing MatchError when the
 * pair or either nested first element is null.
 */
package hr.fenroria.templater;

final class ChainedNodeMapper extends AbstractFunction1 implements Serializable {
    @Override
    public final Object apply(Object o) {
        Tuple2 tuple2;
        if ((tuple2 = (Tuple2) o) != null && tuple2._1() != null && ((Tuple2) tuple2._1())._1() != null)
            return new Tuple4<>(((Tuple2) ((Tuple2) tuple2._1())._1())._1(), ((Tuple2) ((Tuple2) tuple2._1())._1())._2(),
                    ((Tuple2) tuple2._1())._2(), tuple2._2());
        else
            throw new MatchError(tuple2);
    }
}
