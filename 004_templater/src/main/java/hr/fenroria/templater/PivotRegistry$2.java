package hr.fenroria.templater;

final class PivotRegistry$2 extends BaseFunction1 implements SerializableLambda {

    private final DocumentSource table;

    public PivotRegistry$2(DocumentSource table) {
        this.table = table;
    }

    @Override
    public final Object apply(Object o) {
        return ((PivotLink) o).cache == table;
    }

}
