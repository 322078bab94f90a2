/*
 * Wraps a CellRange.IndexedCell in a Tuple2 whose key comes from NumberChecks.pairKey applied to
 * the fixed column's part.
 */
package hr.fenroria.templater;

final class PairWithColumnValue extends AbstractFunction implements Mapper {

	private final TemplateCell column;
	@Override
	public final Object apply(Object indexedCell) {
		CellRange.IndexedCell cell = (CellRange.IndexedCell) indexedCell;
		// pairs the column's part with the given cell
		Object key = NumberChecks.MODULE$.pairKey(this.column.part);
		return new Tuple2<>(key, cell);
	}

	public PairWithColumnValue(TemplateCell column) {
		super();
		this.column = column;
	}

}
