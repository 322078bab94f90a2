/*
 * Predicate that ResultSetBinder.fill applies to the collected tags for one column label; the
 * column is kept when any tag passes.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnTagMatcher extends AbstractFunction1<String, Object> implements Serializable
{
    private final ResultSetBinder $outer;
    private final String tname$2;
    private final String columnname$2;

    @Override
    public final Object apply(Object v1)
    {
        String cfg = (String)v1;
        // The decision rests wholly on TextUtil.matchesDelimited, given the binder's separator and
        // endChar, which are the TagResolver's tagStartChar and pathSplitChar.
        return BoxesRunTime.boxToBoolean(TextUtil.matchesDelimited(cfg, tname$2, columnname$2, $outer.separator, $outer.endChar));
    }

    public ColumnTagMatcher(ResultSetBinder $outer, String tname$2, String columnname$2)
    {
        super();
        this.$outer = $outer;
        this.tname$2 = tname$2;
        this.columnname$2 = columnname$2;
    }
}
