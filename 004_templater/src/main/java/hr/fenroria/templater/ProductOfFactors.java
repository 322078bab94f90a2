/*
 * Maps a CellRange to its cell count, columnCount times rowCount, so 3 columns by 4 rows gives 12.
 */
package hr.fenroria.templater;

final class ProductOfFactors extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object range) {
		CellRange r;
		return (r = (CellRange) range).columnCount() * r.rowCount();
	}

	public ProductOfFactors() {}

}
