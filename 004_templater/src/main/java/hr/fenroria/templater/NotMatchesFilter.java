/*
 * Negates the filter's containsIndexedCell test, giving true for each CellRange.IndexedCell that
 * lies outside the fixed filter range.
 */
package hr.fenroria.templater;

final class NotMatchesFilter extends AbstractFunction implements Mapper {

	private final CellRange filter;
	@Override
	public final Object apply(Object indexedCell) {
		return Boolean.valueOf(!this.filter.containsIndexedCell((CellRange.IndexedCell) indexedCell));
	}

	public NotMatchesFilter(CellRange filter) {
		super();
		this.filter = filter;
	}

}
