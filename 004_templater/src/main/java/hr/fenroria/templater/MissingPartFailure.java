package hr.fenroria.templater;

/**
 * A Mapper class for faulting with a missing part
 */
final class MissingPartFailure extends Supplier<Nothing> implements Mapper {

	/**
	 * The kind of the part
	 */
	private final String kind;

	/**
	 * The path of the part
	 */
	private final String path;

	/**
	 * The impl throws an exception
	 * @return nothing
	 */
	@Override
	public final Object get() {
		throw new IllegalArgumentException("Can't find " + kind + " " + DomUtil.displayPath(path));
	}

	/**
	 * Missing part instance
	 * @param kind
	 * @param path
	 */
	public MissingPartFailure(String kind, final String path) {
		this.kind = kind;
		this.path = path;
	}
}
