package hr.fenroria.templater;

/**
 * Applies a mapper lazily to each element as a cursor walks the source. Size and emptiness are
 * forwarded unchanged because mapping keeps the element count.
 */
class MappedView<A, B> extends BaseSequence<B> {

    private final Mapper<A, B> mapper;
    private final Traversable<A, ?, Object> source;

    @Override
    public int knownSize() {
        return this.source.knownSize();
    }

    @Override
    public boolean isEmpty() {
        return this.source.isEmpty();
    }

    @Override
    public Cursor<B> cursor() {
        // The mapper runs again on every traversal; results are not kept.
        return this.source.cursor().map(this.mapper);
    }

    public MappedView(Traversable<A, ?, Object> source, Mapper<A, B> mapper) {
        super();
        this.source = source;
        this.mapper = mapper;
    }
}
