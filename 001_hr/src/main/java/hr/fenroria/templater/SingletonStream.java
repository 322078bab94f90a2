package hr.fenroria.templater;

/**
 * A sequence of exactly one value that reports size 1 and is never empty, even when the value is
 * null.
 */
final class SingletonStream<A> extends BaseSequence<A> {

    private final A value;

    @Override
    public Cursor<A> cursor() {
        ErrorFactory errorFactory = ErrorFactory.INSTANCE;
        // Each call makes a new SingleValueCursor, so separate traversals do not share position.
        return new SingleValueCursor(this.value);
    }

    @Override
    public int knownSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public SingletonStream(A value) {
        super();
        this.value = value;
    }
}
