/*
 * Predicate over template fields that is true when the field equals one of the given names or lies
 * below one after a dot, as decided by PrefixMatcher.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ListContains extends AbstractFunction1<String, Object> implements Serializable {
    private final String[] names;

    @Override
    public final Object apply(final String value) {
        return Predef$.MODULE$.refArrayOps(names).exists(new PrefixMatcher(value));
    }

    public ListContains(final String[] names) {
        this.names = names;
    }
}
