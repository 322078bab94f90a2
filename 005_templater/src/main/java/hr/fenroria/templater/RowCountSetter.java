package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Applies one fixed row count to every placeholder it is given by calling setRowCount on that
 * placeholder's CellRange2, changing the shared range in place.
 */
final class RowCountSetter extends AbstractFunction1<TemplateParser.Placeholder, BoxedUnit> implements Serializable {
	public RowCountSetter(int rowCount) {
		this.rowCount = rowCount;
	}

	@Override
	public BoxedUnit apply(TemplateParser.Placeholder p) {
		p.value.setRowCount(rowCount);
		return BoxedUnit.UNIT;
	}

	private final int rowCount;
}
