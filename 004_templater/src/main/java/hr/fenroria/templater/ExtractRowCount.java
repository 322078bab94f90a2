/*
 * Maps a DocumentSource to the row count computed by DomUtil.countRows.
 */
package hr.fenroria.templater;

final class ExtractRowCount extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object sheet) {
		return DomUtil.MODULE$.countRows((DocumentSource) sheet);
	}

	public ExtractRowCount() {}

}
