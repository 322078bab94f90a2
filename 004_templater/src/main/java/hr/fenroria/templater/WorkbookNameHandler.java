/*
 * Delegates each name string to the enclosing WorkbookProcessor's handle method and returns its
 * result, so names can be processed inside a collection traversal.
 */
package hr.fenroria.templater;

final class WorkbookNameHandler extends AbstractFunction implements Mapper {
    private final WorkbookProcessor $outer;

    @Override
    public final Object apply(Object name) {
        return $outer.handle(((String) name));
    }

    public WorkbookNameHandler(final WorkbookProcessor $outer) {
        this.$outer = $outer;
    }
}
