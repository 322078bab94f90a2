/*
 * True for a TemplateCell with no range info, or whose range info's range does not contain the
 * filter's range. It is false only when the filter range lies within the cell's range.
 */
package hr.fenroria.templater;

final class UnboundAttributeCheck extends AbstractFunction implements Mapper {

	private final LazyStringSetHolder filter;
	@Override
	public final Object apply(Object cell) {
		// The || short-circuits, so rangeInfo.get() is reached only when rangeInfo is not empty.
		return Boolean.valueOf(
			((TemplateCell) cell).cellInfo.rangeInfo.isEmpty() ||
			!((CellRange) this.filter.range).isWithin(((TemplateCell) cell).cellInfo.rangeInfo.get().range));
	}

	public UnboundAttributeCheck(LazyStringSetHolder filter) {
		super();
		this.filter = filter;
	}

}
