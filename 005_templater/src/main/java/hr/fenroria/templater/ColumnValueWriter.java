/*
 * Writes one ResultSet column into the current cell per call. The value is read by column name and
 * rendered by renderCell, and the returned next cell replaces the shared reference. The shared
 * first flag is true only for a record's first column, so only that cell is kept from merging into
 * its left neighbour.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import scala.runtime.AbstractFunction1;
import scala.runtime.BooleanRef;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class ColumnValueWriter extends AbstractFunction1<String, BoxedUnit> {
	private final ValueRenderer renderer;
	private final ResultSet resultSet;
	private final DocxTemplate state;
	private final boolean mergeNulls;
	private final boolean spanNulls;
	private final ObjectRef elementRef;
	private final BooleanRef first;

	public ColumnValueWriter(ValueRenderer renderer, ResultSet resultSet,
	                         DocxTemplate state, boolean mergeNulls, boolean spanNulls, ObjectRef elementRef, BooleanRef first) {
		this.renderer = renderer;
		this.resultSet = resultSet;
		this.state = state;
		this.mergeNulls = mergeNulls;
		this.spanNulls = spanNulls;
		this.elementRef = elementRef;
		this.first = first;
	}

	@Override
	public final BoxedUnit apply(final String name) {
		try {
			// Under JDBC rules, lookup by name returns the first matching column when names
			// repeat.
			final Object value = resultSet.getObject(name);
			elementRef.elem = renderer.renderCell((Element)elementRef.elem,
					state, mergeNulls, spanNulls, first.elem, value);
			first.elem = false;
		} catch (SQLException e) {
			throw sneakyThrow(e);
		}

		return BoxedUnit.UNIT;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
