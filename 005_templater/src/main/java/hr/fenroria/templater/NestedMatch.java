/*
 * Predicate over column names that is true when some given path lies strictly below the name after
 * a dot, as decided by DescendantMatcher.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class NestedMatch extends AbstractFunction1<String, Object> implements Serializable {
    private final String[] names;

    @Override
    public final Object apply(final String value) {
        return Predef$.MODULE$.refArrayOps(names).exists(new DescendantMatcher(value));
    }

    public NestedMatch(final String[] names) {
        this.names = names;
    }
}
