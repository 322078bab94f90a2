/*
 * Fills a table from a ResultSet with one copy of the template row per record and one cell per
 * column, starting at the split cell's index. When any name-stack entry equals header in any
 * letter case, the original row stays as a header row and receives the column names at the end.
 * The spare row left after the last record is removed, so an empty ResultSet leaves no data row.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.collection.immutable.IndexedSeq;
import scala.runtime.AbstractFunction3;
import scala.runtime.BooleanRef;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class RowSpanWriter extends AbstractFunction3<Element, Element, Object, BoxedUnit> {
	private final ValueRenderer renderer;
	private final ResultSet resultSet;
	private final DocxTemplate state;
	private final IndexedSeq<String> columns;
	private final boolean mergeNulls;
	private final boolean spanNulls;

	public RowSpanWriter(ValueRenderer renderer, ResultSet resultSet,
	                     DocxTemplate state, IndexedSeq<String> columns, boolean mergeNulls, boolean spanNulls) {
		this.renderer = renderer;
		this.resultSet = resultSet;
		this.state = state;
		this.columns = columns;
		this.mergeNulls = mergeNulls;
		this.spanNulls = spanNulls;
	}

	@Override
	public final BoxedUnit apply(
			final Element rowParent, final Element row, final Object cellIndex
	) {
		try {
			Element rowElement = row;
			Element nextElement;
			final int index = BoxesRunTime.unboxToInt(cellIndex);
			final boolean hasHeader =
					Predef$.MODULE$.refArrayOps(renderer.nameStack).exists(new HeaderMatcher());

			// Working on a copy keeps the tag text in the original row until the column names are
			// written after the loop.
			if(hasHeader) {
				// keep the original row as the header
				nextElement = XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(row.cloneNode(true)));
				XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(row), nextElement);
				rowElement = nextElement;
			}

			while(resultSet.next()) {
				final Element cell = (Element) XmlElements.instance.childElementsNamed(
						DocxXmlUtils.instance.asNode(rowElement),
						XmlNames.instance.tableCell).get(index);

				// rowRef and first are shared with ColumnValueWriter across the columns of one
				// record. rowRef advances to the next cell after each column, and first is cleared
				// after the first column.
				final ObjectRef<Element> rowRef = new ObjectRef<Element>(cell);
				final BooleanRef first = new BooleanRef(true);

				columns.foreach(new ColumnValueWriter(
						renderer, resultSet, state, mergeNulls, spanNulls, rowRef, first
				));

				// add new row
				nextElement = XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(row.cloneNode(true)));
				XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(rowElement), nextElement);
				rowElement = nextElement;
			}

			// remove unused row
			rowElement.getParentNode().removeChild(rowElement);

			if(hasHeader) {
				// set headers
				final ObjectRef<Element> headElement = new ObjectRef<Element>(rowParent);

				// Names go into consecutive cells starting with rowParent, the split cell in the
				// header row.
				columns.foreach(new TextRenderer(renderer, headElement));
			}

			return BoxedUnit.UNIT;
		} catch (SQLException e) {
			// A SQLException from next or from a column read is rethrown unwrapped.
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
