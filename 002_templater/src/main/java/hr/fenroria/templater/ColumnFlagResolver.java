/*
 * Maps a flattened column name to its flag Option: the shared tlFlags$2 when it holds a value,
 * otherwise a fresh Some built by DefaultFlagThunk for that name.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ColumnFlagResolver extends AbstractFunction1<String, Option<Object>> implements Serializable
{
    public final ITemplater tf$1;
    private final Option tlFlags$2;

    @Override
    public final Object apply(Object v1)
    {
        String tname = (String)v1;
        DefaultFlagThunk thunk = new DefaultFlagThunk(this, tname);
        // When tlFlags$2 is non-empty, every column gets that same Option and the thunk is never
        // run.
        return tlFlags$2.isEmpty() ? thunk.compute() : tlFlags$2;
    }

    public ColumnFlagResolver(ITemplater tf$1, Option tlFlags$2)
    {
        super();
        this.tf$1 = tf$1;
        this.tlFlags$2 = tlFlags$2;
    }
}
