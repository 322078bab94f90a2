/*
 * Predicate that keeps a CellRange when its sheet is a member of the given hash set.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class ReferenceSetFilter extends AbstractFunction implements Mapper {
    private final HashSet set;

    @Override
    public final Object apply(Object v1) {
        CellRange range = (CellRange) v1;
        return set.contains(range.sheet);
    }

    public ReferenceSetFilter(HashSet set) {
        super();
        this.set = set;
    }
}
