/*
 * Folds each part into a shared Cursor, replacing its value with PartTypes$.evaluate of the part's
 * root element and the previous value.
 */
package hr.fenroria.templater;

final class PartContentAssigner extends AbstractFunction implements Mapper {
    private final Cursor cursor;

    @Override
    public final Object apply(Object v1) {
        this.cursor.value = PartTypes$.evaluate(((DocumentSource) v1).getRootElement(), this.cursor.value);
        return UnitValue.VALUE;
    }

    public PartContentAssigner(Cursor cursor) {
        this.cursor = cursor;
    }
}
