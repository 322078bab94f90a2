/*
 * Supplier whose get always throws IllegalArgumentException, with the stored id appended to a
 * fixed message. It never yields a value.
 */
package hr.fenroria.templater;

final class MissingIdAttributeThrower extends Supplier<Nothing> implements Mapper {
    @Override
    public final Object get() {
        throw new IllegalArgumentException(new StringAppender().append("can't find attribute Id ").append(id).toString());
    }

    private final String id;
    public MissingIdAttributeThrower(String id) {
        super();
        this.id = id;
    }
}
