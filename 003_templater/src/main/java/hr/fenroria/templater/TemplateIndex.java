/*
 * Keeps, per document, a list of range entries taken from the PAGES node, and mirrors each entry's
 * range into its node's RANGE attribute. indexPages and addEntry fill the buckets and the shared
 * count. The shift, duplicate and remove methods edit ranges and nodes together and flag the
 * bucket for re-sorting. The lookups filter a bucket by owner and range. updateCursor needs sorted
 * entries, so it re-sorts a flagged bucket before walking a cached row position to link a renderer
 * to the entry at its source cell.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

final class TemplateIndex {
    /**
     * Keyed by the document a range points to (CellRange.sheet, or the document being indexed),
     * with one bucket per document.
     */
    final HashMap<TemplateDocument, Bucket> buckets;
    /**
     * Gathers container nodes whose children changed: PAGES nodes that receive items and the
     * parents of copied or detached items.
     */
    final HashSet<TemplateNode> removedNodes;
    /**
     * One builder shared with every IndexEntry created here, so its text is only valid until the
     * next range is written.
     */
    private final StringBuilder buffer;
    /**
     * Total entries across all buckets; at zero, the lookups return before touching the map.
     */
    int count;
    private static final String MISSING_BODY_MESSAGE;
    /**
     * Shared result for misses: every caller gets this same list, so adding to it would change
     * later empty results.
     */
    private static final ArrayList<IndexEntry> EMPTY = new ArrayList<>(0);
    /**
     * Orders entries by start row, then start column; the row scan in updateCursor depends on
     * ascending start rows.
     */
    private static final Comparator<IndexEntry> ORDER = new Comparator<IndexEntry>() {
        public int compare(final IndexEntry a, final IndexEntry b) {
            if (a.tuple.startRow != b.tuple.startRow) {
                return a.tuple.startRow - b.tuple.startRow;
            }
            return a.tuple.startColumn - b.tuple.startColumn;
        }
    };

    static {
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 7) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 64;
                    break;
                case 4:
                    key = 40;
                    break;
                case 5:
                    key = 107;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] ^= key;
        }
        MISSING_BODY_MESSAGE = new String(chars).intern();
    }

    public TemplateIndex() {
        this.buckets = new HashMap<>();
        this.removedNodes = new HashSet<>();
        this.buffer = new StringBuilder();
        this.count = 0;
    }

    /**
     * Checks count first, so nothing is looked up while the index is empty; a bucket with no
     * entries counts as absent.
     */
    public final boolean hasEntriesFor(final TemplateDocument doc) {
        if (this.count == 0) {
            return false;
        }
        final Bucket bucket;
        return (bucket = this.buckets.get(doc)) != null && bucket.entries.size() > 0;
    }

    /**
     * Only the first PAGES child of each root is read, and each of its children becomes one entry.
     * put replaces any bucket already held for that document. Documents without PAGES get no
     * bucket.
     */
    public final void indexPages(final ArrayList<TemplateDocument> docs) {
        for (final TemplateDocument doc : docs) {
            final ArrayList<TemplateNode> items;
            if (!(items = doc.rootNode().findChildren(Keys.PAGES)).isEmpty()) {
                final Bucket buck = new Bucket();
                this.buckets.put(doc, buck);
                for (final TemplateNode item : items.get(0).getChildren()) {
                    buck.entries.add(new IndexEntry(item, doc, this.buffer));
                }
                this.count += buck.entries.size();
            }
        }
    }

    /**
     * Shifts by offset rows each entry that starts at or below max(c.startRow, row), ends at or
     * before rows and shares a column with c; with c on columns 2-4 and row 10, an entry on rows
     * 12-13, columns 4-6 moves, while one on columns 5-6 stays.
     */
    public final void updateRange(final CellRange c, final int row, final int rows, final int offset) {
        Bucket buck;
        if ((buck = this.buckets.get(c.sheet)) == null) {
            return;
        }
        final int start = Math.max(c.startRow, row);
        for (final IndexEntry tc : buck.entries) {
            final CellRange t = tc.tuple;
            if (t.startRow >= start && t.endRow <= rows && t.startColumn <= c.endColumn && t.endColumn >= c.startColumn) {
                tc.tuple.shiftRows(offset);
                tc.syncTuple();
            }
        }
        // Row shifts can change the order, so the flag makes the next updateCursor re-sort.
        buck.sorted = true;
    }

    /**
     * Shifts by offset columns each entry whose range isRightOf(c) reports, then writes the new
     * range back to its node.
     */
    public final void applyToMatching(final CellRange c, final int offset) {
        Bucket buck;
        if ((buck = this.buckets.get(c.sheet)) == null) {
            return;
        }
        int i = 0;
        while (i < buck.entries.size()) {
            final IndexEntry tc;
            if ((tc = buck.entries.get(i)).tuple.isRightOf(c)) {
                tc.tuple.shiftColumns(offset);
                tc.syncTuple();
            }
            ++i;
        }
    }

    /**
     * Drops each entry whose range contains c, detaches its node and records the parent it had.
     */
    public final void removeMatching(final CellRange c) {
        Bucket buck;
        if ((buck = this.buckets.get(c.sheet)) == null) {
            return;
        }
        int i = 0;
        while (i < buck.entries.size()) {
            final IndexEntry tc;
            if ((tc = buck.entries.get(i)).tuple.containsRange(c)) {
                final TemplateNode parent = tc.node.parent;
                // i is not advanced after a removal because the next entry slides into slot i.
                buck.entries.remove(i);
                tc.node.removeFromParent();
                this.removedNodes.add(parent);
                --this.count;
            } else {
                ++i;
            }
        }
        buck.sorted = true;
    }

    public final void duplicateEntries(final ArrayList<IndexEntry> entries, final int columns, final int rows) {
        if (entries.isEmpty()) {
            return;
        }
        Bucket buck;
        // The bucket comes from the first entry's sheet and every copy is filed there, so the
        // entries are expected to share that sheet.
        if ((buck = this.buckets.get(entries.get(0).tuple.sheet)) == null) {
            return;
        }
        for (final IndexEntry entry : entries) {
            // The copy goes into the same parent as its source, and that parent is then recorded
            // in removedNodes.
            final TemplateNode item = new TemplateNode(entry.node);
            final TemplateNode parent;
            (parent = entry.node.parent).insertChild(item);
            // The new entry reads its range from the copied node, so only the copy is shifted by
            // columns and rows; syncTuple then stores the shifted range on it.
            final IndexEntry tc = new IndexEntry(item, entry.tuple.sheet, this.buffer);
            tc.tuple.shiftColumns(columns);
            tc.tuple.shiftRows(rows);
            buck.entries.add(tc);
            tc.syncTuple();
            this.removedNodes.add(parent);
        }
        buck.sorted = true;
        this.count += entries.size();
    }

    /**
     * Returns the first entry owned by doc whose range c holds, in bucket order, or null if there
     * is none.
     */
    public final IndexEntry findEntry(final CellRange c, final TemplateDocument doc) {
        Bucket buck;
        if ((buck = this.buckets.get(c.sheet)) == null) {
            return null;
        }
        for (final IndexEntry entry : buck.entries) {
            if (entry.owner == doc) {
                if (c.containsRange(entry.tuple)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Links renderer to the entry of its own document that starts exactly at its source cell.
     * Nothing happens when the index or bucket is empty or the renderer has no source region.
     */
    public final void updateCursor(final TemplateRenderer renderer) {
        if (this.count == 0) {
            return;
        }
        final Bucket buck;
        if ((buck = this.buckets.get(renderer.owner)) == null || buck.entries.isEmpty()) {
            return;
        }
        final Reference srcReg;
        if ((srcReg = renderer.getSourceRegion()) == null) {
            return;
        }
        final TemplateDocument doc = renderer.owner;
        final int col = srcReg.column;
        final int row = srcReg.row;
        final ArrayList<IndexEntry> entries = buck.entries;
        // re-sort after changes and reset the cached row bounds
        if (buck.sorted) {
            buck.entries.sort(TemplateIndex.ORDER);
            if (buck.entries.size() > 0) {
                buck.minKey = buck.entries.get(0).tuple.startRow;
                buck.maxKey = buck.entries.get(buck.entries.size() - 1).tuple.startRow;
                // MAX_VALUE is above any row, so the next search starts again at index 0 and does
                // not reuse an index from the old order.
                buck.cursorKey = Integer.MAX_VALUE;
            }
            buck.sorted = false;
        }
        // find the first entry on the row, reusing the last cached position when possible
        int x;
        // Rows outside the first and last start rows cannot match, so x is set past the end and
        // the final loop does nothing.
        if (row < buck.minKey || row > buck.maxKey) {
            x = buck.entries.size();
        }
        else if (buck.cursorKey == row) {
            x = buck.cursorIndex;
        }
        else {
            // Sorted order lets the scan resume forward from the cached index when the row is
            // later. With start rows 2,2,5,9 and row 5, the scan runs from 0, stops at index 2 and
            // caches (5, 2); a later call for row 9 resumes at 2 and reaches 3.
            x = ((buck.cursorKey < row) ? buck.cursorIndex : 0);
            boolean found = false;
            while (!found && x < buck.entries.size()) {
                final int current;
                if ((current = buck.entries.get(x).tuple.startRow) == row) {
                    buck.cursorIndex = x;
                    buck.cursorKey = row;
                    found = true;
                }
                else if (current > row) {
                    found = true;
                }
                else {
                    ++x;
                }
            }
        }
        // Walks the entries of this row from x and stops at the first one with the same owner and
        // start column, or once the rows pass row.
        for (int j = x; j < entries.size(); ++j) {
            final IndexEntry entry;
            final CellRange tc = (entry = entries.get(j)).tuple;
            if (tc.startRow == row && entry.owner == doc && tc.startColumn == col) {
                entry.link = renderer;
                break;
            }
            if (tc.startRow > row) {
                break;
            }
        }
    }

    /**
     * Collects entries owned by doc whose range contains c; an empty index or bucket yields the
     * shared EMPTY list.
     */
    public final ArrayList<IndexEntry> findMatches(final CellRange c, final TemplateDocument doc) {
        if (this.count == 0) {
            return TemplateIndex.EMPTY;
        }
        final Bucket buck;
        if ((buck = this.buckets.get(c.sheet)) == null || buck.entries.isEmpty()) {
            return TemplateIndex.EMPTY;
        }
        final ArrayList<IndexEntry> matches = new ArrayList<>(4);
        for (final IndexEntry entry : buck.entries) {
            if (entry.owner == doc) {
                if (entry.tuple.containsRange(c)) {
                    matches.add(entry);
                }
            }
        }
        return matches;
    }

    /**
     * Like findMatches, but an entry only has to intersect c, not contain it.
     */
    public final ArrayList<IndexEntry> findMatchesByCompare(final CellRange c, final TemplateDocument doc) {
        if (this.count == 0) {
            return TemplateIndex.EMPTY;
        }
        final Bucket buck;
        if ((buck = this.buckets.get(c.sheet)) == null || buck.entries.isEmpty()) {
            return TemplateIndex.EMPTY;
        }
        final ArrayList<IndexEntry> matches = new ArrayList<>(4);
        for (final IndexEntry entry : buck.entries) {
            if (entry.owner == doc) {
                if (entry.tuple.intersects(c)) {
                    matches.add(entry);
                }
            }
        }
        return matches;
    }

    /**
     * Creates an ITEM node holding r's range under the document's PAGES node and files a matching
     * entry in r.sheet's bucket.
     */
    public final IndexEntry addEntry(final CellRange r, final Registry reg) {
        final TemplateDocument doc = reg.document;
        TemplateNode pages;
        // A missing PAGES node is created and placed right after BODY; without BODY there is
        // nowhere to put it.
        if ((pages = doc.rootNode().findChild(Keys.PAGES)) == null) {
            final TemplateNode bod;
            if ((bod = doc.rootNode().findChild(Keys.BODY)) == null) {
                throw new IllegalArgumentException(TemplateIndex.MISSING_BODY_MESSAGE);
            }
            pages = new TemplateNode(Keys.PAGES, doc.getNamespace());
            bod.insertAfter(pages);
            pages.setPrefixedAttribute(Keys.VALUE, "");
        }
        this.removedNodes.add(pages);
        this.buffer.setLength(0);
        r.appendTo(this.buffer);
        final TemplateNode indexNode = new TemplateNode(Keys.ITEM, doc.getNamespace());
        pages.insertChild(indexNode);
        indexNode.setPrefixedAttribute(Keys.RANGE, this.buffer.toString());
        // The entry's owner and bucket come from r.sheet, while the node is placed under the PAGES
        // node of reg.document.
        final IndexEntry entry = new IndexEntry(indexNode, r.sheet, this.buffer);
        Bucket buck;
        if ((buck = this.buckets.get(r.sheet)) == null) {
            // The bucket is created when first needed, and its default flag already requests a
            // sort.
            this.buckets.put(r.sheet, (buck = new Bucket()));
        }
        buck.entries.add(entry);
        buck.sorted = true;
        ++this.count;
        return entry;
    }

    /**
     * Grows entries that span an edge of the inner range by delta rows and passes the change on to
     * their linked renderers. It returns the entries left for the caller: those containing inner,
     * plus smaller ones that lie within outer's rows.
     */
    public final ArrayList<IndexEntry> collectOverlaps(final CellRange outer, final CellRange inner, final int delta, final HashSet<TemplateRenderer> visited) {
        if (this.count == 0) {
            // Returns null rather than EMPTY when nothing is indexed, so callers must check for
            // null.
            return null;
        }
        final Bucket buck;
        if ((buck = this.buckets.get(inner.sheet)) == null || buck.entries.isEmpty()) {
            return null;
        }
        final ArrayList<IndexEntry> deferred = new ArrayList<>(buck.entries.size());
        for (final IndexEntry entry : buck.entries) {
            final CellRange tuple = entry.tuple;
            // An entry that contains inner is deferred whole and never grown here.
            if (tuple.containsRange(inner)) {
                deferred.add(entry);
                continue;
            }
            // Entries that end above outer or miss it are skipped.
            if (tuple.endRow < outer.startRow || !tuple.intersects(outer)) {
                continue;
            }
            // entries covering the start or the end of the inner range grow with it
            final boolean grow;
            // An entry shorter than inner never grows. Otherwise it grows if it covers inner's
            // first or last row: with inner on rows 5-7, an entry on rows 6-9 misses row 5 but
            // covers row 7, so it grows.
            if (tuple.rowCount() < inner.rowCount()) {
                grow = false;
            }
            else if (tuple.endRow >= inner.startRow && tuple.startRow <= inner.startRow) {
                grow = true;
            }
            else {
                grow = tuple.startRow <= inner.endRow && tuple.endRow >= inner.endRow;
            }
            if (grow) {
                entry.tuple.expandBy(delta, 0);
                entry.syncTuple();
                // Renderers already in visited are not called again; this method never adds to
                // visited.
                if (entry.link != null && !visited.contains(entry.link)) {
                    entry.link.propagateBind(inner, delta);
                }
            }
            else if (tuple.startRow >= outer.startRow && tuple.endRow <= outer.endRow && tuple.rowCount() < outer.rowCount()) {
                deferred.add(entry);
            }
        }
        return deferred;
    }
}
