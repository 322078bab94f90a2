/*
 * Holds one document's entries plus updateCursor's cache: the first and last start rows, the last
 * row found with its index, and whether re-sorting is due.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class Bucket {
    public final ArrayList<IndexEntry> entries;
    int minKey;
    int maxKey;
    boolean sorted;
    int cursorKey;
    int cursorIndex;
    
    public Bucket() {
        this.entries = new ArrayList<IndexEntry>();
        this.minKey = 0;
        this.maxKey = Integer.MAX_VALUE;
        this.sorted = true;
        this.cursorKey = Integer.MAX_VALUE;
        this.cursorIndex = 0;
    }
}
