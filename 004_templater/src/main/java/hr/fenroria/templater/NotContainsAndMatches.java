/*
 * True when a builder's range lies strictly inside the filter, meaning within it but not the same
 * range, so an identical range yields false.
 */
package hr.fenroria.templater;

final class NotContainsAndMatches extends AbstractFunction implements Mapper {

	private final CellRange filter;
	@Override
	public final Object apply(Object builder) {
		return Boolean.valueOf(((CacheRefBuilder) builder).range.sameRange(this.filter) ? false : ((CacheRefBuilder) builder).range.isWithin(this.filter));
	}

	public NotContainsAndMatches(CellRange filter) {
		super();
		this.filter = filter;
	}

}
