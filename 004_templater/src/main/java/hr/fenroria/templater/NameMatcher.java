/*
 * Tests whether a document source's base name, taken from its system id, equals the name given at
 * construction; a null name matches only a null expected name.
 */
package hr.fenroria.templater;

final class NameMatcher extends AbstractFunction implements Mapper
{
	public NameMatcher(final String expected)
	{
		super();
		this.expected = expected;
	}

	@Override
	public final Object apply(Object r)
	{
		final DocumentSource ds = (DocumentSource) r;
		final String name = DomUtil.baseName(ds.systemId);
		final String exp = this.expected;
		return name == null ? exp == null : name.equals(exp);
	}

	private final String expected;
}
