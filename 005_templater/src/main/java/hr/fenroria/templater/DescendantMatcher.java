/*
 * Tests whether a name lies strictly below the parent after a dot: with parent "p", "p.x" is true,
 * while "p" and "px" are false.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class DescendantMatcher extends AbstractFunction1<String, Object> implements Serializable {
    private final String parent;

    @Override
    public final Object apply(final String name) {
        return name.startsWith(parent) && name.length() > parent.length() && name.charAt(parent.length()) == '.';
    }

    public DescendantMatcher(final String parent) {
        this.parent = parent;
    }
}
