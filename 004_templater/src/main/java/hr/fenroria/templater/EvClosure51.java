package hr.fenroria.templater;

final class EvClosure51 extends AbstractFunction implements Mapper {
    private final int amount;

    @Override
    public final Object apply(Object o) {
        ((CacheRefBuilder) o).shift(amount);
        return UnitValue.value;
    }

    public EvClosure51(int amount) {
        this.amount = amount;
        super();
    }
}
