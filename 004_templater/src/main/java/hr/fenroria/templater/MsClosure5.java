package hr.fenroria.templater;

final class MsClosure5 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object source) {
        return ((DocumentSource) source).systemId.toLowerCase().endsWith(".vml");
    }

    public MsClosure5() {
    }
}
