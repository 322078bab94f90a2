/*
 * Maps a boxed column index to the column name reported by the ResultSetMetaData captured at
 * construction. JDBC numbers columns from 1, so the first column is index 1.
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnNameLookup extends AbstractFunction1<Object, String> implements Serializable
{
    private final ResultSetMetaData metaData$1;

    @Override
    public final Object apply(Object v1) {
        try {
            int index = BoxesRunTime.unboxToInt(v1);
            return this.metaData$1.getColumnName(index);
        } catch (Throwable throwable) {
            // A SQLException from the metadata leaves with its original type and is not wrapped,
            // even though apply declares no checked exceptions.
            throw rethrow(throwable);
        }
    }

    public ColumnNameLookup(ResultSetMetaData metaData$1) {
        this.metaData$1 = metaData$1;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
