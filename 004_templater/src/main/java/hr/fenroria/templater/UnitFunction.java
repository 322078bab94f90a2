/*
 * Constant function: whatever it is applied to, it returns UnitValue.value.
 */
package hr.fenroria.templater;

final class UnitFunction extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        return UnitValue.value;
    }

    public UnitFunction() {}
}
