/*
 * Contract for a position that has a settable index, a tag position, a label and a count.
 */
package hr.fenroria.templater;

interface Cursor {
    int getIndex();

    void setIndex(int i);

    TagInfo getPosition();

    String getLabel();

    int getCount();
}
