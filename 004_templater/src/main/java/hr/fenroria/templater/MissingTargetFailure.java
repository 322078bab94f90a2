package hr.fenroria.templater;

/**
 * A Mapper class to fail with exception on the missing target
 */
final class MissingTargetFailure extends Supplier<Nothing> implements Mapper {

	/**
	 * The target
	 */
	public final String target;

	/**
	 * The impl implement the Supplier by throwing an exception
	 * @return nothing
	 */
	@Override
	public final Object get() {
		throw new IllegalArgumentException("Can't find target " + target);
	}

	/**
	 * Creates a missing target instance
	 * @param target String
	 */
	public MissingTargetFailure(final String target) {
		this.target = target;
	}
}
