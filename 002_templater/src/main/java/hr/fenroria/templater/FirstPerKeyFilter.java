package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Keeps only the first part for each entry key.
 */
final class FirstPerKeyFilter extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    private final HashSet seen;

    public FirstPerKeyFilter(HashSet hashSet) {
        this.seen = hashSet;
    }

    @Override
    public final Object apply(Object v1) {
        TemplatePart e = (TemplatePart) v1;
        // HashSet.add returns false for a key seen before, so later duplicates are dropped.
        return BoxesRunTime.boxToBoolean(this.seen.add(e.entry.key));
    }
}
