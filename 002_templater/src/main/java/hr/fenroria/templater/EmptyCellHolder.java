/*
 * Shared singleton holding a zero-length Row array for cases with no rows.
 */
package hr.fenroria.templater;

final class EmptyCellHolder {
    public static EmptyCellHolder INSTANCE = new EmptyCellHolder();

    final Row[] cells;

    private EmptyCellHolder() {
        INSTANCE = this;
        cells = new Row[0];
    }
}
