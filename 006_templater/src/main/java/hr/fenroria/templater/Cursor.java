/*
 * Cursor over parsed tags that reports readiness, position and count.
 */
package hr.fenroria.templater;

interface Cursor {
    boolean isReady();
    ParsedTag current();
    int count();
    int index();
    void advance(int byIndex);
}
