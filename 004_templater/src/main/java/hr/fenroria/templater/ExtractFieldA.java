/*
 * Maps a TemplateContext.Entry to its fieldA value, returned unchanged.
 */
package hr.fenroria.templater;

final class ExtractFieldA extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object entry) {
		return ((TemplateContext.Entry) entry).fieldA;
	}

	public ExtractFieldA() {}

}
