/*
 * Builds a field name by plain concatenation of prefix and name with no separator added, so "row."
 * plus "id" gives "row.id".
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PrefixedName extends AbstractFunction1<String, String> implements Serializable {
    private final String prefix;

    @Override
    public final String apply(final String name) {
        return new StringBuilder().append(prefix).append(name).toString();
    }

    public PrefixedName(final String prefix) {
        this.prefix = prefix;
    }
}
