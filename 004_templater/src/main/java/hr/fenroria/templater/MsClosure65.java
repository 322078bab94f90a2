package hr.fenroria.templater;

final class MsClosure65 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).metadata;
    }

    public MsClosure65() {
    }
}
