/*
 * Maps a boxed column number to that column's name, read from JDBC result set metadata, so the
 * lookup can be passed wherever a Scala function is expected.
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnNameMapper extends AbstractFunction1<Object, String> implements Serializable {
    private final ResultSetMetaData metaData;

    @Override
    public final String apply(Object v1) {
        try {
            // JDBC numbers result set columns from 1, so the incoming value must be 1-based.
            int column = BoxesRunTime.unboxToInt(v1);
            return metaData.getColumnName(column);
        } catch (Throwable e) {
            // A checked SQLException from the metadata call escapes unwrapped through this
            // rethrow.
            throw sneakyThrow(e);
        }
    }

    public ColumnNameMapper(ResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
