/*
 * Predicate on template parts that is true when the part's name is in the given set of names. The
 * set is consulted on each call, so names added to it later are also matched.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartInSet extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    private final HashSet names;

    @Override
    public final Object apply(TemplateSource part) {
        return BoxesRunTime.boxToBoolean(this.names.contains(part.name));
    }

    public PartInSet(HashSet names) {
        this.names = names;
    }
}
