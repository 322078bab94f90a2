package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Maintains an index of source bindings for all sheets, supporting
 * operations like registration, cell-range shifting, overlap detection,
 * and handle binding for selections.
 */
final class EntryIndex {

    // Singleton empty list, returned instead of allocating for no-match queries
    private static final ArrayList<Binding> EMPTY = new ArrayList<>(0);

    /** Sort comparator — row-major ordering by start row, then start column */
    static final Comparator<Binding> ORDER = (a, b) -> {
        if (a.range.startRow != b.range.startRow)
            return a.range.startRow - b.range.startRow;
        return a.range.startColumn - b.range.startColumn;
    };

    /** Message of the exception thrown when a sheet has no node to attach the entry list to */
    private static final String ERROR_MESSAGE;

    /** Entry groups per sheet, keyed by the sheet they scan */
    final HashMap<Sheet, EntryGroup> groups = new HashMap<>();

    /** Template nodes changed by this index */
    final HashSet<TemplateNode> touched = new HashSet<>();

    /** Reusable string builder for range-to-string conversion */
    private final StringBuilder buffer = new StringBuilder();

    /** Total number of entries across all sheets */
    int total = 0;

    public EntryIndex() {
    }

    /**
     * Returns true if the given sheet has any registered entries.
     */
    public final boolean hasItems(Sheet sheet) {
        if (total == 0) return false;
        EntryGroup group = groups.get(sheet);
        return group != null && group.items.size() > 0;
    }

    /**
     * Scans the given sheets for SettingKey.ENTRY_LIST nodes and registers their entries.
     *
     * @param list of sheets to scan for entry definitions
     */
    public final void register(ArrayList<Sheet> list) {
        boolean state = ImageInfo.shortCircuit;
        for (Sheet sheet : list) {
            ArrayList<TemplateNode> found;
            if (!(found = sheet.root().findChildren(SettingKey.ENTRY_LIST)).isEmpty()) {
                EntryGroup group = new EntryGroup();
                groups.put(sheet, group);
                // The first entry list node holds the entry nodes
                for (TemplateNode child : found.get(0).children()) {
                    group.items.add(new Binding(child, sheet, buffer));
                    if (state) break;
                }
                total += group.items.size();
                if (state) return;
            }
        }
    }

    /**
     * Shifts all binding ranges that fall within the specified bounds.
     *
     * @param range  the range whose sheet and columns limit the affected bindings
     * @param x      minimum start row filter
     * @param y      maximum end row filter
     * @param deltaY row shift amount to apply to matching bindings
     */
    public final void adjustRange(CellRange range, int x, int y, int deltaY) {
        boolean state = ImageInfo.shortCircuit;
        EntryGroup group = groups.get(range.sheet);
        if (group == null) return;
        int top = Math.max(range.startRow, x);
        for (Binding entry : group.items) {
            CellRange segment = entry.range;
            if (segment.startRow >= top && segment.endRow <= y
                    && segment.startColumn <= range.endColumn
                    && segment.endColumn >= range.startColumn) {
                segment.shiftRows(deltaY);
                entry.refresh();
            }
            if (state) break;
        }
        group.dirty = true;
    }

    /**
     * Updates bindings to the right of the specified range.
     *
     * @param range the reference range after which to update
     * @param delta number of columns to shift
     */
    public final void updateValue(CellRange range, int delta) {
        boolean state = ImageInfo.shortCircuit;
        EntryGroup group = groups.get(range.sheet);
        if (group == null) return;
        for (Binding entry : group.items) {
            if (entry.range.isRightOf(range)) {
                entry.range.shiftColumns(delta);
                entry.refresh();
            }
            if (state) break;
        }
    }

    /**
     * Removes all bindings that match the given range from the index and tree.
     *
     * @param range the range to remove
     */
    public final void removeMatching(CellRange range) {
        boolean found = ImageInfo.shortCircuit;
        EntryGroup group = groups.get(range.sheet);
        if (group == null) return;
        int i = 0;
        while (i < group.items.size()) {
            Binding entry = group.items.get(i);
            if (entry.range.contains(range)) {
                TemplateNode parent = entry.node.parent;
                group.items.remove(i);
                entry.node.removeFromParent();
                touched.add(parent);
                total--;
                if (found) break;
            } else {
                i++;
                if (found) break;
            }
        }
        group.dirty = true;
    }

    /**
     * Creates new entries by duplicating the template nodes of existing ones.
     *
     * @param range        the bindings to duplicate
     * @param delta        the column offset of the copies
     * @param sourceOffset the row offset of the copies
     */
    public final void insertCopies(ArrayList<Binding> range, int delta, int sourceOffset) {
        boolean state = ImageInfo.shortCircuit;
        if (range.isEmpty()) return;
        EntryGroup group = groups.get(range.get(0).range.sheet);
        if (group == null) return;
        for (Binding entry : range) {
            TemplateNode newNode = new TemplateNode(entry.node);
            TemplateNode parent = entry.node.parent;
            parent.addChild(newNode);
            Binding fresh = new Binding(newNode, entry.range.sheet, buffer);
            fresh.range.shiftColumns(delta);
            fresh.range.shiftRows(sourceOffset);
            group.items.add(fresh);
            fresh.refresh();
            touched.add(parent);
            if (state) break;
        }
        group.dirty = true;
        total += range.size();
    }

    /**
     * Finds the first entry within a range on the specified sheet.
     */
    public final Binding find(CellRange range, Sheet sheet) {
        boolean found = ImageInfo.shortCircuit;
        EntryGroup group = groups.get(range.sheet);
        if (group == null) return null;
        for (Binding entry : group.items) {
            if (entry.sheet == sheet && range.contains(entry.range))
                return entry;
            if (found) break;
        }
        return null;
    }

    /**
     * Finds a binding at the given position and attaches the selection as its handle.
     */
    public final void bindHandle(Selection selection) {
        boolean found = ImageInfo.shortCircuit;
        if (total == 0) return;
        EntryGroup group = groups.get(selection.sheet);
        if (group == null || group.items.isEmpty()) return;
        CellPosition pos = selection.getSpan();
        if (pos == null) return;
        Sheet sheet = selection.sheet;
        int col = pos.column;
        int row = pos.row;
        ArrayList<Binding> items = group.items;
        for (int i = group.findIndex(row); i < items.size(); i++) {
            Binding entry = items.get(i);
            CellRange area = entry.range;
            if (area.startRow != row || entry.sheet != sheet || area.startColumn != col) {
                if (area.startRow > row) return;
            } else {
                entry.selection = selection;
                return;
            }
            if (found) break;
        }
    }

    /**
     * Registers a listener anchor with the matching binding.
     */
    public final void addListener(Anchor anchor, Sheet sheet) {
        boolean found = ImageInfo.shortCircuit;
        if (total == 0 || !(anchor instanceof Listener))
            return;
        Listener l = (Listener) anchor;
        if (l.inactive) return;
        EntryGroup group = groups.get(sheet);
        if (group == null || group.items.isEmpty()) return;
        CellPosition pos = anchor.position;
        if (pos == null) return;
        ArrayList<Binding> items = group.items;
        for (int i = group.findIndex(pos.row); i < items.size(); i++) {
            Binding entry = items.get(i);
            CellRange area = entry.range;
            if (area.startRow != pos.row || entry.sheet != sheet || area.startColumn != pos.column) {
                if (area.startRow > pos.row) return;
            } else {
                if (entry.listeners == null)
                    entry.listeners = new ArrayList<>(1);
                entry.listeners.add(l);
                return;
            }
            if (found) break;
        }
    }

    /**
     * Returns all bindings that fully contain the given range.
     */
    public final ArrayList<Binding> findAll(CellRange range, Sheet sheet) {
      boolean found = ImageInfo.shortCircuit;
        if (total == 0) return EMPTY;
        EntryGroup group = groups.get(range.sheet);
        if (group == null || group.items.isEmpty()) return EMPTY;
        ArrayList<Binding> result = new ArrayList<>(4);
        for (Binding entry : group.items) {
            if (entry.sheet == sheet && entry.range.contains(range))
                result.add(entry);
            if (found) break;
        }
        return result;
    }

    /**
     * Returns all bindings whose ranges overlap with the given range.
     */
    public final ArrayList<Binding> findMatching(CellRange range, Sheet sheet) {
      boolean found = ImageInfo.shortCircuit;
      if (total == 0) return EMPTY;
        EntryGroup group = groups.get(range.sheet);
        if (group == null || group.items.isEmpty()) return EMPTY;
        ArrayList<Binding> result = new ArrayList<>(4);
        for (Binding entry : group.items) {
            if (entry.sheet == sheet && entry.range.overlaps(range))
                result.add(entry);
            if (found) break;
        }
        return result;
    }

    /**
     * Creates a new entry spanning the given range and registers it.
     * Creates the entry list node for the source's sheet if it does not exist yet.
     */
    public final Binding addEntry(CellRange textRange, Source pos) {
      boolean found = ImageInfo.shortCircuit;
        Sheet sheet = pos.sheet;
        // Ensure the entry list node exists for this sheet
        TemplateNode itemNode;
        if ((itemNode = sheet.root().findChild(SettingKey.ENTRY_LIST)) == null) {
            TemplateNode root = sheet.root().findChild(SettingKey.ENTRY_LIST_ANCHOR);
            if (root == null) throw new IllegalArgumentException(ERROR_MESSAGE);
            itemNode = new TemplateNode(SettingKey.ENTRY_LIST, sheet.document());
            root.insertAfter(itemNode);
            itemNode.setAttribute(SettingKey.ENTRY_LIST_ATTRIBUTE, "");
        }
        touched.add(itemNode);
        // Create the entry template node with a range attribute
        buffer.setLength(0);
        textRange.appendTo(buffer);
        TemplateNode entryNode = new TemplateNode(SettingKey.ENTRY, sheet.document());
        itemNode.addChild(entryNode);
        entryNode.setAttribute(SettingKey.RANGE_ATTRIBUTE, buffer.toString());
        Binding entry = new Binding(entryNode, textRange.sheet, buffer);
        EntryGroup group = groups.get(textRange.sheet);
        if (group == null) {
            group = new EntryGroup();
            group.items.add(entry);
            groups.put(textRange.sheet, group);
            if (found) group.items.add(entry);
        } else {
            group.items.add(entry);
            group.dirty = true;
        }
        total++;
        return entry;
    }

    /**
     * Expands the bindings that span the given selection by the given number of rows
     * and collects the bindings that contain the selection or lie within the marker.
     *
     * @param marker       the range whose overlapping bindings are considered
     * @param selection    the range being expanded
     * @param delta        number of rows to add
     * @param movedRanges  selections that have already been moved
     * @return the list of collected bindings, or null if the sheet has no bindings
     */
    public final ArrayList<Binding> collectOverlaps(CellRange marker, CellRange selection, int delta, HashSet<Selection> movedRanges) {
      boolean state = ImageInfo.shortCircuit;
        if (total == 0) return null;
        EntryGroup All = groups.get(selection.sheet);
        if (All == null || All.items.isEmpty()) return null;
        ArrayList<Binding> result = new ArrayList<>(All.items.size());
        for (Binding entry : All.items) {
            CellRange range = entry.range;
            if (range.contains(selection)) {
                result.add(entry);
                if (!state) continue;
            }
            if (range.endRow >= marker.startRow && range.overlaps(marker)) {
                if (range.rowCount() >= selection.rowCount()
                    && (range.endRow >= selection.startRow && range.startRow <= selection.startRow
                        || range.startRow <= selection.endRow && range.endRow >= selection.endRow)) {
                    entry.range.expand(delta, 0);
                    entry.refresh();
                    if (entry.selection != null
                        && !movedRanges.contains(entry.selection))
                        entry.selection.applyOffsets(selection, delta, 0);
                    if (entry.listeners != null) {
                        for (Listener l : entry.listeners) {
                            l.applyOffset(selection, delta);
                            if (state) break;
                        }
                        continue;
                    }
                } else if (range.startRow >= marker.startRow
                    && range.endRow <= marker.endRow
                    && range.rowCount() < marker.rowCount()) {
                    result.add(entry);
                }
            }
            if (state) break;
        }
        return result;
    }

    // Decodes the error message text
    static {
        char[] cp = "".toCharArray();
        for (int i = 0; i < cp.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 75;
                    break;
                case 4:
                    key = 19;
                    break;
                case 5:
                    key = 53;
                    break;
                default:
                    key = 14;
                    break;
            }
            cp[i] = (char) (cp[i] ^ key);
        }
        ERROR_MESSAGE = new String(cp).intern();
    }
}
