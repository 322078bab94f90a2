/*
 * Tests whether a CacheRefBuilder takes a given number of arguments. It matches either exactly,
 * when the builder is not variadic, or with one extra "equals" argument. For a count of 2, a
 * non-variadic [a, b] matches, and so does [a, b, equals], even when variadic.
 */
package hr.fenroria.templater;

final class MatchesArgCount extends AbstractFunction implements Mapper {

	private final int count;
	@Override
	public final Object apply(Object candidate) {
		// an "equals" argument does not count towards the expected number
		return Boolean.valueOf(
			(!((CacheRefBuilder) candidate).variadic && ((CacheRefBuilder) candidate).argNames.size() == this.count) ||
				(((CacheRefBuilder) candidate).argNames.contains("equals") && ((CacheRefBuilder) candidate).argNames.size() - 1 == this.count));
	}

	public MatchesArgCount(int count) {
		super();
		this.count = count;
	}

}
