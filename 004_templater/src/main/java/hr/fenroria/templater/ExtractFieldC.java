/*
 * Maps a TemplateContext.Entry to its fieldC value, returned unchanged.
 */
package hr.fenroria.templater;

final class ExtractFieldC extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object entry) {
		return ((TemplateContext.Entry) entry).fieldC;
	}

	public ExtractFieldC() {}

}
