package hr.fenroria.templater;

/**
 * A Mapper class for matching target names
 */
final class TargetMatcher extends AbstractFunction implements Mapper {

	/**
	 * The expected target
	 */
	private final String expectedTarget;

	/**
	 * The impl returns whether the argument matches target
	 *
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		final String systemId = ((DocumentSource) v1).systemId;
		return systemId == null ? this.expectedTarget == null : systemId.equals(this.expectedTarget);
	}

	/**
	 * Creates a target matcher instance
	 * @param expectedTarget String
	 */
	public TargetMatcher(final String expectedTarget) {
		this.expectedTarget = expectedTarget;
	}
}
