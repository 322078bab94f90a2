/*
 * Skips the first count elements of a source; the size is computed from the source's known size,
 * and iteration uses a dropping cursor.
 */
package hr.fenroria.templater;

class LimitedView<A> extends BaseSequence<A> {
    private final int clampedCount;
    private final int count;
    private final Traversable<A, ?, Object> source;

    @Override
    public int knownSize() {
        int size = this.source.knownSize();
        if (size < 0) {
            return -1;
        }
        NumberSupport numberSupport = NumberSupport.INSTANCE;
        size -= this.clampedCount;
        RangeSupport rangeSupport = RangeSupport.INSTANCE;
        // For example, size 5 with count 2 gives 3; count 7 gives 0 rather than -2; count -1 was
        // clamped to 0, giving 5.
        return Math.max(size, 0);
    }

    @Override
    public boolean isEmpty() {
        // A known size answers without building a cursor; only an unknown size (-1) falls back to
        // a traversal.
        if (knownSize() >= 0) {
            return knownSize() == 0;
        } else {
            return cursor().isEmpty();
        }
    }

    @Override
    public Cursor<A> cursor() {
        Cursors cursors = Cursors.INSTANCE;
        return Cursors.drop(this.source.cursor(), this.count);
    }

    public LimitedView(Traversable<A, ?, Object> source, int count) {
        this.source = source;
        this.count = count;
        NumberSupport numberSupport = NumberSupport.INSTANCE;
        RangeSupport rangeSupport = RangeSupport.INSTANCE;
        this.clampedCount = Math.max(count, 0);
    }
}
