/*
 * Parses an entry's formattedB string with Names.parse and returns the result as a Stream2 stream.
 */
package hr.fenroria.templater;

final class ExtractFormattedB extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object entry) {
		return Stream2.MODULE$.toStream(Names.MODULE$.parse(((TemplateContext.Entry) entry).formattedB));
	}

	public ExtractFormattedB() {}

}
