/*
 * Supplier whose get always throws IllegalArgumentException, with the stored cache id appended to
 * a fixed message. It never yields a value.
 */
package hr.fenroria.templater;

final class MissingPivotCacheThrower extends Supplier<Nothing> implements Mapper {
    @Override
    public final Object get() {
        throw new IllegalArgumentException(new StringAppender().append("Can't find pivot cache ").append(cacheId).toString());
    }

    private final String cacheId;
    public MissingPivotCacheThrower(String cacheId) {
        super();
        this.cacheId = cacheId;
    }
}
