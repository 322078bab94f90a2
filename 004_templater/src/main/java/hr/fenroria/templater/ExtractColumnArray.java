/*
 * Maps a TemplateCell to its cellInfo.columns array, wrapped as a sequence by NumberChecks.asSeq.
 */
package hr.fenroria.templater;

final class ExtractColumnArray extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object cell) {
		return NumberChecks.MODULE$.asSeq((Object[]) ((TemplateCell) cell).cellInfo.columns);
	}

	public ExtractColumnArray() {}

}
