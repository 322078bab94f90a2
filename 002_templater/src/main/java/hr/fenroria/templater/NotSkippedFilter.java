/*
 * Predicate that keeps a part only while its skipped flag is false, boxing the answer as a
 * Function1 returning Object requires.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NotSkippedFilter extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(!((TemplatePart) v1).skipped);
    }

    public NotSkippedFilter() {
    }
}
