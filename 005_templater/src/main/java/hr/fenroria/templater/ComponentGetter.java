package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Function that maps a TemplateField to its column range, so fields can be turned into their
 * ranges with map.
 */
final class ComponentGetter extends AbstractFunction1<TemplateField, CellRange2> implements Serializable {
	public ComponentGetter() {
	}

	@Override
	public CellRange2 apply(TemplateField col) {
		return col.column;
	}
}
