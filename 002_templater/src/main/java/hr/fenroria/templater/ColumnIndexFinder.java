/*
 * Turns a column label into its 1-based ResultSet index with findColumn, so ResultSetBinder.fill
 * can read values by position instead of looking labels up on every row.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnIndexFinder extends AbstractFunction1<String, Object> implements Serializable
{
    private final ResultSet rs$1;

    @Override
    public final Object apply(String v1)
    {
        try
        {
            String z = v1;return BoxesRunTime.boxToInteger(rs$1.findColumn(z));
        }
        catch (Throwable thrown)
        {
            // An SQLException from findColumn for an unknown label propagates unwrapped through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    public ColumnIndexFinder(ResultSet rs$1)
    {
        super();
        this.rs$1 = rs$1;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
