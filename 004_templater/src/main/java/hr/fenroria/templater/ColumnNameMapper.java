/*
 * Pairs a JDBC column index with that column's name from the ResultSet metadata given at
 * construction, yielding the tuple (index, name).
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;

final class ColumnNameMapper extends AbstractFunction1 implements Serializable {
    public ColumnNameMapper(ResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    private final ResultSetMetaData metaData;

    @Override
    public final Object apply(Object idxObj) {
        // JDBC numbers columns from 1, so the index must lie between 1 and the column count; a
        // failure, including a checked SQLException from getColumnName, is rethrown as is, not
        // wrapped.
        try {
            int idx = BoxesRunTime.unboxToInt(idxObj);
            String name = metaData.getColumnName(idx);
            return new Tuple2<>(idx, name);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
