/*
 * Maps a JDBC column number to a pair of that number and its column name; the names build the
 * column list of a ResultSet table.
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnNamePairMapper extends AbstractFunction1<Object, Tuple2<Object, String>> {
	private final ResultSetMetaData metaData;

	public ColumnNamePairMapper(final ResultSetMetaData md) {
		metaData = md;
	}

	@Override
	public final Tuple2<Object, String> apply(final Object val) {
		final int c = BoxesRunTime.unboxToInt(val);
		final String name;
		try {
			// Column numbers are 1-based, and any SQLException is rethrown unwrapped.
			name = metaData.getColumnName(c);
		} catch (SQLException e) {
			throw sneakyThrow(e);
		}

		return new Tuple2<Object, String>(BoxesRunTime.boxToInteger(c), name);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
