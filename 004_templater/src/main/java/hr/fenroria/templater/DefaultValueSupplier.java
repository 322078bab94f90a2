/*
 * A supplier whose get returns UnitValue.VALUE and whose reset does nothing, so it keeps no state.
 */
package hr.fenroria.templater;

final class DefaultValueSupplier extends AbstractSupplier implements Mapper
{
    @Override
    public final void reset()
    {
        // nothing to reset
    }

    @Override
    public final Object get() {
        return UnitValue.VALUE;
    }

    public DefaultValueSupplier() {}
}
