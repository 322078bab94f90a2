package hr.fenroria.templater;

final class MsClosure64 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).format;
    }

    public MsClosure64() {
    }
}
