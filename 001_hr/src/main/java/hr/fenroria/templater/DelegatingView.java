/*
 * Wraps a SizedSource as a sequence and keeps no state of its own: every cursor, size and
 * emptiness query goes straight to the source.
 */
package hr.fenroria.templater;

final class DelegatingView<A> extends BaseSequence<A> {
    private final SizedSource<A> source;

    public DelegatingView(SizedSource<A> source) {
        this.source = source;
    }

    @Override
    public Cursor<A> cursor() {
        return this.source.cursor();
    }

    @Override
    public int knownSize() {
        return this.source.knownSize();
    }

    @Override
    public boolean isEmpty() {
        return this.source.isEmpty();
    }
}
