/*
 * Filters a source lazily: each cursor call applies the predicate to a fresh source cursor, so
 * nothing is stored between traversals.
 */
package hr.fenroria.templater;

final class FilteredView<A> extends BaseSequence<A> {
    private final Mapper<A, Object> predicate;
    private final Traversable<A, ?, Object> source;

    @Override
    public int knownSize() {
        // The size is known only when the source is known to be empty; a source size of 5 gives
        // -1, because how many elements pass depends on running the predicate.
        return this.source.knownSize() == 0 ? 0 : -1;
    }

    @Override
    public boolean isEmpty() {
        return cursor().isEmpty();
    }

    @Override
    public Cursor<A> cursor() {
        return this.source.cursor().filter(this.predicate, true);
    }

    public FilteredView(Traversable<A, ?, Object> source, Mapper<A, Object> predicate) {
        this.source = source;
        this.predicate = predicate;
    }
}
