/*
 * Maps a TemplateContext.Entry to its fieldD value, returned unchanged.
 */
package hr.fenroria.templater;

final class ExtractFieldD extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object entry) {
		return ((TemplateContext.Entry) entry).fieldD;
	}

	public ExtractFieldD() {}

}
