/*
 * Describes one template cell that belongs to a Segment row. The type field serves as its column:
 * getKey, getPath, toString and moveTo all read it that way. A cell is built either by parsing an
 * element (its attributes plus open, close and inner tag children) or by copying another cell's
 * parsed parts. Bindings, ranges, listeners, links and filters are attached afterwards, and moveTo
 * shifts them when the cell moves to another row.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;

final class CellRef {

    Segment template;
    public int type;

    public String name;
    public int index = -1;
    public TemplateNode2 openTag;
    public TemplateNode2 innerTag;
    public TemplateNode2 closeTag;
    public TemplateNode3 scope;
    public boolean inline;
    public String key;
    public String label;
    public ArrayList<NodeAttribute> attributes;
    public ArrayList<TemplateNode2> children;
    public ArrayList<Listener> listeners;
    public ArrayList<Range> ranges;
    public ArrayList<Binding> bindings;
    public ArrayList<Link> links;
    public Context context;
    public Filter[] filters;
    public Marker2[] openers;
    public Marker2[] closers;

    /**
     * Only the owning segment and type are set here, so every other field keeps its default, such
     * as index -1.
     */
    private CellRef(Segment template, int type) {
        this.template = template;
        this.type = type;
    }

    /**
     * A null source yields a bare cell. The attribute and children lists are shared with the
     * source by reference, not copied. Bindings, ranges, listeners, links, filters, context,
     * scope, openers and closers start empty.
     */
    public CellRef(Segment template, int type, CellRef source) {
        this(template, type);
        if (source == null) {
            return;
        }
        key = source.key;
        label = source.label;
        openTag = source.openTag;
        name = source.name;
        index = source.index;
        // A new TemplateNode2 is built from the inner tag only when the source is inline;
        // otherwise both cells hold the same node.
        innerTag = source.innerTag != null && source.inline ? new TemplateNode2(source.innerTag) : source.innerTag;
        inline = source.inline;
        closeTag = source.closeTag;
        attributes = source.attributes;
        children = source.children;
    }

    public CellRef(Segment template, TemplateNode2 element, int type, int columns) {
        this(template, type);
        for (NodeAttribute a : element.getAttributes()) {
            QName2 k = a.name;
            String v = a.getValue();
            if (SettingKey.cellReference.equals(k)) {
                // The second argument is the value length minus columns. For example, a value of
                // length 4 with columns 1 passes 3.
                this.type = CellRange.decodeColumn(v, v.length() - columns);
            }
            else if (SettingKey.keyAttribute.equals(k)) {
                key = v;
            }
            else if (SettingKey.labelAttribute.equals(k)) {
                label = v;
            }
            else {
                // The list is created lazily, so attributes stays null when every attribute
                // matches one of the three known keys.
                if (attributes == null) attributes = new ArrayList<NodeAttribute>(2);
                attributes.add(a);
            }
        }
        // Child elements named as open, close or inner tags fill those fields, and a later match
        // replaces an earlier one. All other children are collected in order.
        TemplateNode2 child = element.getFirstChild();
        while (child != null) {
            QName2 k = child.qname;
            if (SettingKey.openTagName.equals(k)) {
                openTag = child;
            }
            else if (SettingKey.closeTagName.equals(k)) {
                closeTag = child;
            }
            else if (SettingKey.innerTagName.equals(k)) {
                innerTag = child;
            }
            else {
                if (children == null) children = new ArrayList<TemplateNode2>(2);
                children.add(child);
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Returns a new CellPosition from the segment row and the column each time it is called.
     */
    public final CellPosition getKey() {
        return new CellPosition(template.row, type);
    }

    @Override
    public final String toString() {
        return new StringBuilder(prefix).append(CellRange.columnLabel(type)).append(template.row).toString();
    }

    /**
     * An empty targetRef value skips the node lookup, so the Binding gets a null target and a null
     * target id.
     */
    public final void addBinding(TemplateNode2 element, boolean escaped) {
        if (bindings == null) bindings = new ArrayList<Binding>(1);
        String id = element.getAttributeValue(CollectionUtil.targetRef);
        Engine2 e = this.template.engine;
        TemplateNode2 target = id.length() > 0 ? e.source.nodes.findNodeById(e.root, id) : null;
        bindings.add(new Binding(this, element, target, escaped));
    }
    public final void addRange(Range range) {
        if (ranges == null) ranges = new ArrayList<Range>(1);
        ranges.add(range);
    }

    public final void addFilter(Filter add) {
        // The array grows by one slot per call and keeps insertion order. With two filters, copyOf
        // returns length 3 and the new filter goes at index 2.
        filters = filters != null ? Arrays.copyOf(filters, filters.length + 1) : new Filter[1];
        filters[filters.length - 1] = add;
    }

    public final String getPath() {
        return CellRange.columnLabel(type) + template.row;
    }

    /**
     * Moving a cell from row 5 to row 8 gives a shift of 3. That value is passed to listeners,
     * ranges and links as a row offset with a column offset of 0.
     */
    final void moveTo(Segment to, CellRange range) {
        final int shift = to.row - this.template.row;
        this.template.cells.remove(this);
        // The cell takes the slot of the target segment's cell in the same column instead of being
        // appended.
        CellRef existing = to.getCell(type);
        to.cells.set(to.cells.indexOf(existing), this);
        // The shift must be computed before this reassignment, since the reassignment replaces the
        // row it was taken from.
        this.template = to;
        if (listeners != null) for (Listener l : listeners) l.shift(shift, 0);
        if (ranges != null) for (Range r : ranges) r.shift(range, shift, 0);
        if (links != null) for (Link l : links) l.shift(range, shift);
    }

    private static final String prefix = decode("");

    // Strings are stored masked with a rolling 7-value XOR key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 57;
                    break;
                case 4:
                    mask = 110;
                    break;
                case 5:
                    mask = 62;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
