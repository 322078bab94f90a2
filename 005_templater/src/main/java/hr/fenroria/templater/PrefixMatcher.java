/*
 * Tests whether a candidate name is the held name or one of its dotted ancestors.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PrefixMatcher extends AbstractFunction1<String, Object> implements Serializable {
    private final String prefix;

    @Override
    public final Object apply(final String value) {
        // For example, held "a.b.c" matches "a.b" because index 3 is a dot, but held "a.bcd" does
        // not match "a.bc".
        return (prefix == null ? value == null : prefix.equals(value)) || prefix.length() > value.length() && prefix.charAt(value.length()) == '.' && prefix.startsWith(value);
    }

    public PrefixMatcher(final String prefix) {
        this.prefix = prefix;
    }
}
