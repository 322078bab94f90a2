/*
 * Scala predicate over template parts that keeps only parts marked repeating in their info and not
 * flagged as skipped.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Selects parts that repeat and have not been skipped.
 */
final class RepeatingUnskippedFilter extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        // Both conditions must hold, so a skipped repeating part yields false.
        return BoxesRunTime.boxToBoolean(part.info.repeating && !part.skipped);
    }

    public RepeatingUnskippedFilter() {
    }
}
