/*
 * Maps a name string through resolveName on the enclosing RangeTextBuilder's template. The
 * template is read from the builder on every call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ColumnNameMapper extends AbstractFunction1<String, String> implements Serializable
{
    private final RangeTextBuilder $outer;

    @Override
    public final Object apply(Object v1) {
        String s = (String)v1;
        return this.$outer.template.resolveName(s);
    }

    public ColumnNameMapper(RangeTextBuilder $outer) {
        this.$outer = $outer;
    }
}
