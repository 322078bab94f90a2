package hr.fenroria.templater;

/**
 * A Mapper class for failing with message on missing relation
 */
final class MissingRelationFailure extends Supplier<Nothing> implements Mapper {

	/**
	 * The relation id
	 */
	public final String relationId;

	/**
	 * The impl throws an exception
	 * @return nothing
	 */
	@Override
	public final Object get() {
		throw new IllegalArgumentException("Can't find relation " + relationId);
	}

	/**
	 * Creates a missing relation instance
	 * @param relationId String
	 */
	public MissingRelationFailure(final String relationId) {
		this.relationId = relationId;
	}
}
