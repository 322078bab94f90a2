/*
 * Tracks the cell address that a template element refers to, and rewrites that reference when the
 * cell moves. The constructor collects the node's descendants with the tracked name and records
 * whether any of their text contains one of three given characters. Callers shift the address with
 * offset, which only marks the tracker as moved. A later update writes the new
 * column-name-plus-row reference into the attribute and, where an anchor child exists, into its
 * row and column texts. All of this uses the StringBuilder shared through Buffers.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Iterator;

final class PositionTracker {
    private static final XmlName TRACKED_NAME;
    private final Attribute reference;
    public final TemplateNode node;
    public final TemplateNode anchor;
    public final ArrayList<TemplateNode> trackedNodes;
    public final boolean hasExpressions;
    final Buffers buffers;
    /**
     * Position at the last update, so update can tell which anchor coordinate actually changed.
     */
    private int lastRow;
    private int lastColumn;
    CellAddress address;
    /**
     * Set by offset and cleared by update, so update does nothing unless the address changed since
     * its previous call.
     */
    boolean moved = false;

    static {
        // Decodes the name of the tracked elements.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 84;
                    break;
                case 4:
                    key = 98;
                    break;
                case 5:
                    key = 90;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TRACKED_NAME = XmlName.create("", new String(chars).intern());
    }

    public PositionTracker(TemplateNode node, Attribute reference, CellAddress address, TemplateNode anchor, Buffers buffers) {
        this.node = node;
        this.reference = reference;
        this.anchor = anchor;
        this.buffers = buffers;
        this.address = address;
        this.lastRow = address.row;
        this.lastColumn = address.column;
        this.trackedNodes = node.findAll(TRACKED_NAME);
        boolean found = false;
        Iterator<TemplateNode> it = this.trackedNodes.iterator();
        while (true) {
            if (it.hasNext()) {
                String str = it.next().text;
                // Text containing none of the three characters is skipped; the first match sets
                // the flag and ends the scan.
                if (str.indexOf(91) == -1 && str.indexOf(123) == -1 && str.indexOf(40) == -1) {
                    continue;
                } else {
                    found = true;
                }
            }
            this.hasExpressions = found;
            return;
        }
    }

    /**
     * Joins the text of the tracked nodes in the shared builder, which is cleared first; the
     * returned String is a separate object, so later reuse of the builder leaves it unchanged.
     */
    public final String getText() {
        StringBuilder sb = this.buffers.builder;
        sb.setLength(0);
        int flag = ImageInfo.mode;
        Iterator<TemplateNode> it = this.trackedNodes.iterator();
        while (it.hasNext()) {
            sb.append(it.next().text);
            if (flag != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Only shifts the stored address; the document is not touched until update runs. For example,
     * row 5 and column 2 with offset(3, 0) becomes row 8, column 2.
     */
    public final void offset(int rows, int columns) {
        this.moved = true;
        this.address = new CellAddress(this.address.row + rows, this.address.column + columns);
    }

    public final void update() {
        if (!this.moved) {
            return;
        }
        this.moved = false;
        StringBuilder sb = this.buffers.builder;
        sb.setLength(0);
        // The reference is the column name for the column index followed directly by the row
        // number.
        sb.append(CellRange.columnName(this.address.column));
        sb.append(this.address.row);
        this.reference.setValue(sb.toString());
        // Deltas are measured from the last updated position, not the original one, so an anchor
        // text is rewritten only for a coordinate that changed since then.
        int rowDelta = this.address.row - this.lastRow;
        int columnDelta = this.address.column - this.lastColumn;
        TemplateNode findChildByName = this.anchor.findChildByName(Buffers.ANCHOR);
        if (findChildByName != null) {
            TemplateNode findChildByName2 = findChildByName.findChildByName(Buffers.ANCHOR_ROW);
            TemplateNode findChildByName3 = findChildByName.findChildByName(Buffers.ANCHOR_COLUMN);
            if (rowDelta != 0 && findChildByName2 != null) {
                // The row text is written as row minus one, while the column index is written as
                // is; for example, row 8 is stored as 7.
                findChildByName2.setText(Integer.toString(this.address.row - 1));
            }
            if (columnDelta != 0 && findChildByName3 != null) {
                findChildByName3.setText(Integer.toString(this.address.column));
            }
        }
        // Remember this position so the next update compares against it.
        this.lastRow = this.address.row;
        this.lastColumn = this.address.column;
    }
}
