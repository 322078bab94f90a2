package hr.fenroria.templater;

/**
 * A Mapper class for matching parts names
 */
final class PartNameMatcher4 extends AbstractFunction implements Mapper {

	/**
	 * The expected name
	 */
	private final String expectedName;

	/**
	 * The impl returns whether the part matches the expected name
	 *
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		final String systemId = ((DocumentSource) v1).systemId;
		return systemId == null ? this.expectedName == null : systemId.equals(this.expectedName);
	}

	/**
	 * Creates a part matcher instance
	 * @param expectedName String
	 */
	public PartNameMatcher4(final String expectedName) {
		this.expectedName = expectedName;
	}
}
