/*
 * Maps a TemplateCell to whether its cellInfo.rangeInfo is defined.
 */
package hr.fenroria.templater;

final class ExtractDataLength extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object cell) {
		return ((TemplateCell) cell).cellInfo.rangeInfo.isDefined();
	}

	public ExtractDataLength() {}

}
