/*
 * Maps a row reference to a new ElementKey built from the row's element.
 */
package hr.fenroria.templater;

final class RowElementKeyMapper extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        return new ElementKey(((SheetProcessor.RowRef) o).element);
    }

    public RowElementKeyMapper() {}
}
