/*
 * Supplier whose get always throws IllegalArgumentException with the message Missing page.
 */
package hr.fenroria.templater;

final class MissingPageSupplier extends Supplier<Value> implements Mapper {
    @Override
    public final Value get() {
        throw new IllegalArgumentException("Missing page");
    }

    public MissingPageSupplier() {}
}
