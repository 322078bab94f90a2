/*
 * The indexed form of the skipping view: get shifts each index by the number of skipped elements,
 * and length is the source length minus that number, floored at zero. skipped and length are fixed
 * at construction, while iteration still comes from the parent's dropping cursor. Methods offered
 * by both the parent and IndexedView use the IndexedView defaults, and the untyped operations
 * forward to the ...View methods.
 */
package hr.fenroria.templater;

class SuffixView<A> extends LimitedView<A> implements IndexedView<A> {
    @Override
    public IndexedView filterView(Mapper mapper) {
        return IndexedView.super.filterView(mapper);
    }

    @Override
    public IndexedView appendView(Object element) {
        return IndexedView.super.appendView(element);
    }

    @Override
    public IndexedView<A> dropView(int count) {
        return IndexedView.super.dropView(count);
    }

    @Override
    public IndexedView<A> takeView(int count) {
        return IndexedView.super.takeView(count);
    }

    @Override
    public IndexedView<A> dropLastView(int count) {
        return IndexedView.super.dropLastView(count);
    }

    @Override
    public String describe() {
        return IndexedView.super.describe();
    }

    /**
     * Exposes the generic Traversable count under a separate name, while boundedCount uses the
     * IndexedView default.
     */
    @Override
    public final int baseBoundedCount(int count) {
        return Traversable.super.boundedCount(count);
    }

    @Override
    public final int lastIndex() {
        return IndexedView.super.lastIndex();
    }

    @Override
    public final int indexWhere(Mapper mapper, int from) {
        return IndexedView.super.indexWhere(mapper, from);
    }

    @Override
    public final int indexOfFrom(Object element, int from) {
        return IndexedView.super.indexOfFrom(element, from);
    }

    @Override
    public final int indexOf(Object element) {
        return IndexedView.super.indexOf(element);
    }

    @Override
    public final boolean contains(Object element) {
        return IndexedView.super.contains(element);
    }

    @Override
    public final int boundedCount(int count) {
        return IndexedView.super.boundedCount(count);
    }

    @Override
    public int resolveIndex(int index) {
        return IndexedView.super.resolveIndex(index);
    }

    /**
     * Replaces the parent's knownSize-based emptiness check with the IndexedTraversable default.
     */
    @Override
    public final boolean isEmpty() {
        return IndexedTraversable.super.isEmpty();
    }

    @Override
    public final boolean satisfies(ElementTest test) {
        return IndexedView.super.satisfies(test);
    }

    @Override
    public final boolean sameAs(Counterpart other, Equivalence equivalence) {
        return IndexedView.super.sameAs(other, equivalence);
    }

    @Override
    public final Object getOrElse(int index, Object fallback) {
        return IndexedView.super.getOrElse(index, fallback);
    }

    @Override
    public final A get(int index) {
        // With count 2, get(0) reads source index 2. The index is not checked against length here,
        // so range errors come from the source's get.
        return this.source2.get(index + this.skipped);
    }

    @Override
    public int length() {
        // Computed once in the constructor and not re-read from the source.
        return this.length;
    }

    @Override
    public Object dropLast(int count) {
        return dropLastView(count);
    }

    @Override
    public Object take(int count) {
        return takeView(count);
    }

    @Override
    public Object drop(int count) {
        return dropView(count);
    }

    @Override
    public Object append(Object element) {
        return appendView(element);
    }

    @Override
    public Object filter(Mapper mapper) {
        return filterView(mapper);
    }

    private final int length;
    private final int skipped;
    private final IndexedTraversable<A, ?, Object> source2;

    public SuffixView(IndexedTraversable<A, ?, Object> source, int count) {
        super(source, count);
        this.source2 = source;
        NumberSupport numberSupport = NumberSupport.INSTANCE;
        RangeSupport rangeSupport = RangeSupport.INSTANCE;
        int size = source.length();
        RangeSupport clampSupport = RangeSupport.INSTANCE;
        // A negative count skips nothing, matching the clamp the parent applies.
        int skipped = Math.max(count, 0);
        this.skipped = skipped;
        rangeSupport = RangeSupport.INSTANCE;
        // For example, with source length 5, count 2 gives 3, count 8 gives 0 and count -1 gives
        // 5.
        this.length = Math.max(size - skipped, 0);
    }
}
