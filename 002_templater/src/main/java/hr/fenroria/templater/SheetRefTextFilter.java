/*
 * Predicate for the renderer's withFilter step; it passes only element-text pairs whose text holds
 * a '!' sheet separator.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetRefTextFilter extends AbstractFunction1<Tuple2<Element, String>, Object> implements Serializable {
    // Keeps elements whose text contains '!' (33)
    @Override
    public final Object apply(Tuple2<Element, String> tuple)
    {
        // Returns a boxed Boolean as the Function1 signature demands; a null pair throws
        // MatchError.
        if (tuple != null) {
            return BoxesRunTime.boxToBoolean(tuple._2().indexOf(33) != -1);
        } else {
            throw new MatchError(tuple);
        }
    }

    public SheetRefTextFilter() {}
}
