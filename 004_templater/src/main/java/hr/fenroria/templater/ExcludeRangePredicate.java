/*
 * Predicate that is true when a position lies outside the entry's range; with exists in
 * collectAffected, it detects template cells outside an entry.
 */
package hr.fenroria.templater;

final class ExcludeRangePredicate extends AbstractFunction implements Mapper {
    private final NodeIndex.SharedFormulaEntry entry;

    @Override
    public final Object apply(Object v1) {
        Position fr = (Position) v1;
        return !entry.range.containsIndexedCell(fr);
    }

    public ExcludeRangePredicate(NodeIndex.SharedFormulaEntry entry) {
        this.entry = entry;
    }
}
