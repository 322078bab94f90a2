package hr.fenroria.templater;

final class PlClosure11 extends Supplier<Nothing> implements Mapper {
    @Override
    public final Object get() {
        throw new IllegalArgumentException(new StringAppender().append("Can't find pivot cache ").append(cacheId).toString());
    }

    private final String cacheId;
    public PlClosure11(String cacheId) {
        super();
        this.cacheId = cacheId;
    }
}
