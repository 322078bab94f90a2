/*
 * Maps a TemplateCell to whatever its cellInfo.getRangeInfo() returns.
 */
package hr.fenroria.templater;

final class ExtractDataFlag extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object cell) {
		return ((TemplateCell) cell).cellInfo.getRangeInfo();
	}

	public ExtractDataFlag() {}

}
