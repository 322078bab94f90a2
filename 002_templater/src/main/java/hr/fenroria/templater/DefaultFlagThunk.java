/*
 * Supplies the fallback flag for one flattened column name as Some of the boolean that
 * KeyCollector.contains gives for the templater and that name; ColumnFlagResolver calls compute
 * only when its shared flags are empty.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class DefaultFlagThunk extends AbstractFunction0<Some<Object>> implements Serializable
{
    private final ColumnFlagResolver $outer;
    private final String tname$2;

    public final Some<Object> compute()
    {
        return new Some(BoxesRunTime.boxToBoolean(KeyCollector.contains($outer.tf$1, tname$2)));
    }

    @Override
    public final Some<Object> apply()
    {
        return compute();
    }

    public DefaultFlagThunk(ColumnFlagResolver $outer, String tname$2)
    {
        super();
        this.$outer = $outer;
        this.tname$2 = tname$2;
    }
}
