/*
 * Extends the list-shaped skipping sequence with a cache supplier and switches the cursor and
 * every list operation over to the CachedListView defaults. Each untyped or IndexedView-returning
 * operation calls the CachedListView default directly instead of going through the ...List method.
 * All overrides are final, so the class answers the same whichever form a caller uses.
 */
package hr.fenroria.templater;

final class SuffixSequenceWithCache<A> extends SuffixSequence<A> implements CachedListView<A> {

    /**
     * Supplier given by the creator and returned as is by getCache; no method in this class calls
     * it.
     */
    private final Supplier<Object> cache;

    public SuffixSequenceWithCache(IndexedCollection<A, ?, Object> source, int count, Supplier<Object> cache) {
        super(source, count);
        this.cache = cache;
    }

    @Override
    public final Cursor<A> cursor() {
        // Replaces the ListView cursor chosen by the parent with the CachedListView one.
        return CachedListView.super.cursor();
    }

    @Override
    public final ListView appendList(Object element) {
        return CachedListView.super.appendList(element);
    }

    @Override
    public final ListView<A> dropList(int count) {
        return CachedListView.super.dropList(count);
    }

    @Override
    public final ListView<A> takeList(int count) {
        return CachedListView.super.takeList(count);
    }

    @Override
    public final ListView<A> dropLastList(int count) {
        return CachedListView.super.dropLastList(count);
    }

    @Override
    public final ListView filterList(Mapper mapper) {
        return CachedListView.super.filterList(mapper);
    }

    @Override
    public final ListView<A> sliceList(int from, int to) {
        return CachedListView.super.sliceList(from, to);
    }

    /**
     * The field is private, so this accessor is the only way the CachedListView interface can
     * reach the supplier given to the constructor.
     */
    @Override
    public final Supplier<Object> getCache() {
        return this.cache;
    }

    @Override
    public final Object slice(int from, int to) {
        // Goes to the CachedListView default directly, so the result does not depend on dispatch
        // through sliceList.
        return CachedListView.super.sliceList(from, to);
    }

    @Override
    public final IndexedView filterView(Mapper mapper) {
        return CachedListView.super.filterList(mapper);
    }

    @Override
    public final Object filter(Mapper mapper) {
        return CachedListView.super.filterList(mapper);
    }

    @Override
    public final IndexedView dropLastView(int count) {
        return CachedListView.super.dropLastList(count);
    }

    @Override
    public final Object dropLast(int count) {
        return CachedListView.super.dropLastList(count);
    }

    @Override
    public final IndexedView takeView(int count) {
        return CachedListView.super.takeList(count);
    }

    @Override
    public final Object take(int count) {
        return CachedListView.super.takeList(count);
    }

    @Override
    public final IndexedView dropView(int count) {
        return CachedListView.super.dropList(count);
    }

    @Override
    public final Object drop(int count) {
        return CachedListView.super.dropList(count);
    }

    @Override
    public final Object append(Object element) {
        return CachedListView.super.appendList(element);
    }

    @Override
    public final IndexedView appendView(Object element) {
        return CachedListView.super.appendList(element);
    }
}
