/*
 * Supplier whose get always returns the boxed integer -1.
 */
package hr.fenroria.templater;

final class MinusOneSupplier extends AbstractSupplier implements Function1 {
    @Override
    public final Object get() {
        return -1;
    }

    public MinusOneSupplier() {}
}
