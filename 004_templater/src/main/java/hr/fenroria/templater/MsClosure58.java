package hr.fenroria.templater;

final class MsClosure58 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).value;
    }

    public MsClosure58() {
    }
}
