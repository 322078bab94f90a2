/*
 * Constant supplier that always yields `Integer` 0.
 */
package hr.fenroria.templater;

final class ZeroSupplier extends AbstractConstant implements Mapper {
    @Override
    public final Object get() {
        return Integer.valueOf(0);
    }

    public ZeroSupplier() {}
}
