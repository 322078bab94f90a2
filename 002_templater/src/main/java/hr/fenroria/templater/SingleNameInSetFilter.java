package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * True when exactly one of the part's names passes the set filter.
 */
final class SingleNameInSetFilter extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    public final LinkedHashSet set;

    @Override
    public final Object apply(Object v1) {
        TemplatePart e = (TemplatePart) v1;
        // The filter reads this closure's public set
        return BoxesRunTime.boxToBoolean(CollectionUtil.ListUtil.count(CollectionWrappers.identityList(e.info.names), new ElementInSetFilter(this)) == 1);
    }

    public SingleNameInSetFilter(LinkedHashSet linkedHashSet) {
        this.set = linkedHashSet;
    }
}
