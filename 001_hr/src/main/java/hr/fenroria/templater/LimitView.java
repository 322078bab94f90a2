/*
 * Presents at most the first count elements of a source and works out the known size without
 * traversing.
 */
package hr.fenroria.templater;

class LimitView<A> extends BaseSequence<A> {
    private final int clampedCount;
    private final int count;
    private final Traversable<A, ?, Object> source;

    public final int getLimit() {
        return this.clampedCount;
    }

    @Override
    public int knownSize() {
        int size = this.source.knownSize();
        if (size < 0) {
            return -1;
        }
        NumberSupport numberSupport = NumberSupport.INSTANCE;
        RangeSupport rangeSupport = RangeSupport.INSTANCE;
        // For example, source size 10 with count 3 gives 3, and count -2 was clamped to 0 at
        // construction, so it gives 0.
        return Math.min(size, this.clampedCount);
    }

    @Override
    public boolean isEmpty() {
        return cursor().isEmpty();
    }

    @Override
    public Cursor<A> cursor() {
        // Hands the raw count, not the clamped one, to the cursor's take.
        return this.source.cursor().take(this.count);
    }

    public LimitView(Traversable<A, ?, Object> source, int count) {
        this.source = source;
        this.count = count;
        NumberSupport numberSupport = NumberSupport.INSTANCE;
        RangeSupport rangeSupport = RangeSupport.INSTANCE;
        this.clampedCount = Math.max(count, 0);
    }
}
