/*
 * Parses an entry's formattedA string with Names.parse and returns the result as a Stream2 stream.
 */
package hr.fenroria.templater;

final class ExtractFormattedA extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object entry) {
		return Stream2.MODULE$.toStream(Names.MODULE$.parse(((TemplateContext.Entry) entry).formattedA));
	}

	public ExtractFormattedA() {}

}
