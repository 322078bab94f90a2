/*
 * Selects builders whose range only partly overlaps the filter. The two ranges must overlap, yet
 * neither may lie within the other, so both nested and disjoint ranges are rejected.
 */
package hr.fenroria.templater;

final class MatchesExclusiveFilter extends AbstractFunction implements Mapper {

	private final CellRange filter;
	@Override
	public final Object apply(Object builder) {
		return Boolean.valueOf(
			((CacheRefBuilder) builder).range.overlaps(this.filter) &&
			!((CacheRefBuilder) builder).range.isWithin(this.filter) &&
			!this.filter.isWithin(((CacheRefBuilder) builder).range));
	}

	public MatchesExclusiveFilter(CellRange filter) {
		super();
		this.filter = filter;
	}

}
