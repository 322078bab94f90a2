/*
 * Maps a DocumentSource to the row count that DomUtil.countRows computes for it.
 */
package hr.fenroria.templater;

final class ExtractBindingOwner extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object sheet) {
		return DomUtil.MODULE$.countRows((DocumentSource) sheet);
	}

	public ExtractBindingOwner() {}

}
