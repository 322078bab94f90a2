/*
 * Checks a CellRange against every filter pair, true only when each pair's _2() cell lies inside
 * that range.
 */
package hr.fenroria.templater;

final class ApplyFiltersToRows extends AbstractFunction implements Mapper {

	private final Tuple2[] filters;
	@Override
	public final Object apply(Object first_data_row) {
		// The argument becomes the tested range, and a fresh ApplyFilterToPair is built for it on
		// each call.
		return Boolean.valueOf(NumberChecks.MODULE$.asSeq((Object[]) this.filters).forall(new ApplyFilterToPair((CellRange) first_data_row)));
	}

	public ApplyFiltersToRows(Tuple2[] filters) {
		super();
		this.filters = filters;
	}

}
