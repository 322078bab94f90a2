/*
 * Mutates each cache reference builder in place by shifting it by the captured amount, then
 * returns the unit value.
 */
package hr.fenroria.templater;

final class CacheRefShifter extends AbstractFunction implements Mapper {
    private final int amount;

    @Override
    public final Object apply(Object o) {
        ((CacheRefBuilder) o).shift(amount);
        return UnitValue.value;
    }

    public CacheRefShifter(int amount) {
        super();
        this.amount = amount;
    }
}
