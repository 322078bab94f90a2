/*
 * Maps a TemplateContext.Entry to its fieldB value, returned unchanged.
 */
package hr.fenroria.templater;

final class ExtractFieldB extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object entry) {
		return ((TemplateContext.Entry) entry).fieldB;
	}

	public ExtractFieldB() {}

}
