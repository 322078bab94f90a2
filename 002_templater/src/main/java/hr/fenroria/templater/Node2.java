package hr.fenroria.templater;

/**
 * Gives read access to a node's row, column, style and name, and allows its row to be changed.
 */
interface Node2 {
    int getRow();

    void setRow(int row);

    TagInfo getStyle();

    String getName();

    int getColumn();

}
