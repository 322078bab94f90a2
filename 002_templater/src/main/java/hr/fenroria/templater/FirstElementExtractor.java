/*
 * Takes the sheet from a (sheet, value) pair; a null pair is not matched and raises
 * scala.MatchError carrying the null.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class FirstElementExtractor extends AbstractFunction1<Tuple2<Sheet, Object>, Sheet> implements Serializable {
    public FirstElementExtractor() {
    }

    @Override
    public final Object apply(Object v1) {
        Tuple2 tuple2 = (Tuple2) v1;
        if (tuple2 != null) {
            return (Sheet) tuple2._1();
        }
        throw new MatchError(tuple2);
    }
}
