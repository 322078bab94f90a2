/*
 * Decides whether a CacheRefBuilder's range belongs with a row filter. When options holds a value
 * equal to the builder's range, the builder matches outright, even if that range falls outside the
 * condition's range.
 */
package hr.fenroria.templater;

final class MatchesRowFilter extends AbstractFunction implements Mapper {

	private final LazyStringSetHolder condition;
	private final Optional options;
	@Override
	public final Object apply(Object builder) {
		CellRange cellRange;
		boolean matched;
		// Otherwise the range must lie within the condition's range without being the same range,
		// so a range identical to the condition's range is rejected.
		if (this.options.isDefined() ? ((cellRange = ((CacheRefBuilder) builder).range) == null ? (this.options.get() == null) : cellRange.equals(this.options.get())) : false)
			matched = true;
		else
			matched = ((CacheRefBuilder) builder).range.sameRange((CellRange) this.condition.range) == true ? false : ((CacheRefBuilder) builder).range.isWithin((CellRange) this.condition.range);
		return Boolean.valueOf(matched);
	}

	public MatchesRowFilter(LazyStringSetHolder condition, Optional options) {
		super();
		this.condition = condition;
		this.options = options;
	}

}
