/*
 * Predicate that is true when a pivot link's cache is the very same DocumentSource object as the
 * table, compared by identity and not by equals.
 */
package hr.fenroria.templater;

final class PivotCacheMatcher extends BaseFunction1 implements SerializableLambda {

    private final DocumentSource table;

    public PivotCacheMatcher(DocumentSource table) {
        this.table = table;
    }

    @Override
    public final Object apply(Object o) {
        return ((PivotLink) o).cache == table;
    }

}
