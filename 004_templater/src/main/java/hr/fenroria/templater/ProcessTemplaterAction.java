package hr.fenroria.templater;

/**
 * Runs process on an XlsxTemplater for its side effects and returns the unit value.
 */
final class ProcessTemplaterAction extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object t) {
        ((XlsxTemplater) t).process();
        return UnitValue.VALUE;
    }

    public ProcessTemplaterAction() {
    }
}
