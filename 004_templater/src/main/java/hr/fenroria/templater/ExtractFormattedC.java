/*
 * Parses an entry's formattedC string with Names.parse and returns the result as a Stream2 stream.
 */
package hr.fenroria.templater;

final class ExtractFormattedC extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object entry) {
		return Stream2.MODULE$.toStream(Names.MODULE$.parse(((TemplateContext.Entry) entry).formattedC));
	}

	public ExtractFormattedC() {}

}
