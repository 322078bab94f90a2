/*
 * Returns the second element of a pair as a String; a null pair throws MatchError.
 */
package hr.fenroria.templater;

final class ColumnNameExtractor extends AbstractFunction1 implements Serializable {
    @Override
    public final Object apply(Object o) {
        Tuple2 pair;
        if ((pair = (Tuple2) o) != null) {
            return (String) pair._2();
        }
        throw new MatchError(pair);
    }
}
