/*
 * Predicate that keeps the placeholders belonging to one template and overlapping one cell range;
 * templates compare with equals, two nulls count as equal, and both tests must hold.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PlaceholderFilter extends AbstractFunction1<TemplateParser.Placeholder, Object> implements Serializable {
	public PlaceholderFilter(DocumentSource template, CellRange2 range) {
		this.template = template;
		this.range = range;
	}

	@Override
	public Object apply(TemplateParser.Placeholder t) {
		return BoxesRunTime.boxToBoolean((t.template == null ? this.template == null : t.template.equals(this.template)) && this.range.overlaps(t.value));
	}

	private final DocumentSource template;
	private final CellRange2 range;
}
