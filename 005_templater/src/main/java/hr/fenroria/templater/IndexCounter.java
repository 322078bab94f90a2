/*
 * Increments a cursor's index by one and returns the value read back afterwards.
 */
package hr.fenroria.templater;

abstract class IndexCounter {
    public static int advance(Cursor c) {
        c.setIndex(c.getIndex() + 1);
        return c.getIndex();
    }
}
