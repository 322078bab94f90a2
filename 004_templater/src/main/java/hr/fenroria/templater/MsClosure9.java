package hr.fenroria.templater;

final class MsClosure9 extends AbstractFunction implements Mapper {
    private final WorkbookProcessor $outer;

    @Override
    public final Object apply(Object name) {
        return $outer.handle(((String) name));
    }

    public MsClosure9(final WorkbookProcessor $outer) {
        this.$outer = $outer;
    }
}
