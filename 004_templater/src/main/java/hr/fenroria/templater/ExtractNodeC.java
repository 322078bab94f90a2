/*
 * Maps a TemplateCell to the nodeC value held by its context.
 */
package hr.fenroria.templater;

final class ExtractNodeC extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object templateCell) {
		return ((TemplateCell) templateCell).context.nodeC;
	}

	public ExtractNodeC() {}

}
