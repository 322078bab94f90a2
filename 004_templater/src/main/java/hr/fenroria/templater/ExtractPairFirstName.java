/*
 * Maps a Tuple2 whose _2() is a CellRange.IndexedCell to that cell's row.
 */
package hr.fenroria.templater;

final class ExtractPairFirstName extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object pair) {
		return ((CellRange.IndexedCell) ((Tuple2) pair)._2()).row;
	}

	public ExtractPairFirstName() {}

}
