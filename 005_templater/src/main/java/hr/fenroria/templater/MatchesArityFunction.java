/*
 * Predicate that keeps fields whose name count equals the captured arity, where an "equals" entry
 * does not count.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchesArityFunction extends AbstractFunction1<TemplateField, Object> implements Serializable {
    private final int arity;

    @Override
    public final Object apply(Object v1) {
        TemplateField j = (TemplateField) v1;
        // Example with arity 2: a visible field named [a,b] passes, and a field named [a,b,equals]
        // passes even when hidden, since 3-1=2.
        return BoxesRunTime.boxToBoolean((!j.hidden && j.names.size() == this.arity) || (j.names.contains("equals") && j.names.size() - 1 == this.arity));
    }

    public MatchesArityFunction(int arity2) {
        this.arity = arity2;
    }
}
