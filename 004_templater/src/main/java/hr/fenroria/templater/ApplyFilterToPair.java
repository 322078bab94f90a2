/*
 * Tests whether the CellRange.IndexedCell returned by a Tuple2's _2() lies inside a fixed filter
 * range, giving a boxed Boolean.
 */
package hr.fenroria.templater;

final class ApplyFilterToPair extends AbstractFunction implements Mapper {

	private final CellRange filter;
	@Override
	public final Object apply(Object pair) {
		return Boolean.valueOf(this.filter.containsIndexedCell((CellRange.IndexedCell) ((Tuple2) pair)._2()));
	}

	public ApplyFilterToPair(CellRange filter) {
		super();
		this.filter = filter;
	}

}
