/*
 * Tests whether a template field name refers to one column under a prefix, delegating to
 * TextUtils.matchesQualifiedName and returning the boolean boxed for Scala collection calls.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ColumnMatch extends AbstractFunction1<String, Object> implements Serializable {
    private final String prefix;
    private final String columnName;

    @Override
    public final Object apply(final String name) {
        return TextUtils.instance.matchesQualifiedName(name, prefix, columnName);
    }

    public ColumnMatch(final String prefix, final String columnName) {
        this.prefix = prefix;
        this.columnName = columnName;
    }
}
