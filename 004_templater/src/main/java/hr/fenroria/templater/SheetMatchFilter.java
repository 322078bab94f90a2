/*
 * Predicate that matches a CellRange whose sheet is this exact DocumentSource instance, compared
 * by reference rather than with equals.
 */
package hr.fenroria.templater;

final class SheetMatchFilter extends AbstractFunction implements Mapper {
    private final DocumentSource sheet;

    @Override
    public final Object apply(Object v1) {
        return ((CellRange) v1).sheet == sheet;
    }

    public SheetMatchFilter(DocumentSource sheet) {
        super();
        this.sheet = sheet;
    }
}
