/*
 * Reads the int held as the second value of a (sheet, int) pair and boxes it; a null pair raises
 * scala.MatchError carrying the null.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SecondIntExtractor extends AbstractFunction1<Tuple2<Sheet, Object>, Object> implements Serializable {
    public SecondIntExtractor() {
    }

    @Override
    public final Object apply(Object v1) {
        Tuple2 tuple2 = (Tuple2) v1;
        if (tuple2 != null) {
            return BoxesRunTime.boxToInteger(tuple2._2$mcI$sp());
        }
        throw new MatchError(tuple2);
    }
}
