package hr.fenroria.templater;

final class MsClosure63 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).target;
    }

    public MsClosure63() {
    }
}
