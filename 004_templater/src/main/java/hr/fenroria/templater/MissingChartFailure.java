package hr.fenroria.templater;

/**
 * A missing chart failure instance
 */
final class MissingChartFailure extends Supplier<Nothing> implements Mapper {

	/**
	 * partName
	 */
	public final String partName;

	/**
	 * The impl throws an exception
	 * @return nothing
	 */
	@Override
	public final Object get() {
		throw new IllegalArgumentException("Can't find chart " + partName);
	}

	/**
	 * Creates a missing chart instance
	 * @param partName String
	 */
	public MissingChartFailure(final String partName) {
		this.partName = partName;
	}
}
