/*
 * Models one cell of a template row: its column, style and type, its formula, value and
 * inline-string child nodes, and any attributes or children it does not recognise. A cell is built
 * either by parsing an element, whose reference attribute gives the column, or by copying another
 * cell into a new group and column. Bindings, listeners, items and position trackers are attached
 * on demand. moveTo puts the cell into another group's list in place of that group's cell at the
 * same column, and passes the row shift on to each tracker and listener.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

final class TemplateNode2 {
    public String text;
    /**
     * Owning group; getAddress, getReference and toString read the row number from its rowIndex,
     * and moveTo replaces it.
     */
    Group row;
    public int column;
    public String style;
    public String type;
    public TemplateNode formula;
    public TemplateNode inlineString;
    public TemplateNode value;
    public Template template;
    public Item[] items;
    public Step[] steps;
    public Step[] extraSteps;
    public TemplateBlock block;
    public ArrayList<Attribute> otherAttributes;
    public ArrayList<TemplateNode> otherChildren;
    public boolean copyInlineString;
    public ArrayList<PositionTracker> trackers;
    public ArrayList<Listener> listeners;
    public ArrayList<Binding> bindings;
    /**
     * Set to -1 by the parsing and base constructors; the copy constructor carries over the
     * source's index.
     */
    public int index;
    private static final String PREFIX;

    static {
        // Decodes the prefix used by toString.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 91;
                    break;
                case 4:
                    key = 4;
                    break;
                case 5:
                    key = 34;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        PREFIX = new String(chars).intern();
    }

    private TemplateNode2(Group group, int column) {
        this.index = -1;
        this.row = group;
        this.column = column;
    }

    /**
     * Copies a cell into the given group and column. The formula, value, attribute list and child
     * list are shared with the source, not duplicated. Bindings, listeners, trackers, items and
     * steps are not carried over. A null source yields an otherwise empty cell.
     */
    public TemplateNode2(Group group, int column, TemplateNode2 templateNode2) {
        this(group, column);
        if (templateNode2 == null) {
            return;
        }
        this.style = templateNode2.style;
        this.type = templateNode2.type;
        this.formula = templateNode2.formula;
        this.text = templateNode2.text;
        this.index = templateNode2.index;
        // The inline string node is duplicated only when the source has one and copyInlineString
        // is set; otherwise the same node, or null, is shared.
        this.inlineString = (templateNode2.inlineString == null || !templateNode2.copyInlineString) ? templateNode2.inlineString : new TemplateNode(templateNode2.inlineString);
        this.copyInlineString = templateNode2.copyInlineString;
        this.value = templateNode2.value;
        this.otherAttributes = templateNode2.otherAttributes;
        this.otherChildren = templateNode2.otherChildren;
    }

    /**
     * Parses a cell element. rowDigits is the count of trailing row digits in the reference, and
     * the length minus rowDigits is passed to columnIndex. For reference AB12 with rowDigits 2,
     * that argument is 2.
     */
    public TemplateNode2(Group group, TemplateNode templateNode, int column, int rowDigits) {
        int flag = ImageInfo.mode;
        this.index = -1;
        this.row = group;
        this.column = column;
        Iterator<Attribute> it = templateNode.getAttributes().iterator();
        while (it.hasNext()) {
            Attribute next = it.next();
            XmlName xmlName = next.name;
            String attributeValue = next.getValue();
            if (Keys.REFERENCE.equals(xmlName)) {
                this.column = CellRange.columnIndex(attributeValue, attributeValue.length() - rowDigits);
                if (flag == 0) {
                    continue;
                }
            }
            if (Keys.STYLE.equals(xmlName)) {
                this.style = attributeValue;
                if (flag == 0) {
                    continue;
                }
            }
            if (Keys.TYPE.equals(xmlName)) {
                this.type = attributeValue;
                if (flag == 0) {
                    continue;
                }
            }
            // Lists are created only on first use, so a cell with no unrecognised attributes keeps
            // null here.
            if (this.otherAttributes == null) {
                this.otherAttributes = new ArrayList<>(2);
            }
            this.otherAttributes.add(next);
            if (flag != 0) {
                break;
            }
        }
        // Formula, value and inline-string children are kept by reference. If two children share
        // one of these names, the later one overwrites the earlier; every other child goes to
        // otherChildren.
        TemplateNode child = templateNode.firstChild();
        while (child != null) {
            XmlName childName = child.name;
            handled: {
                if (Keys.FORMULA.equals(childName)) {
                    this.formula = child;
                    if (flag == 0) {
                        break handled;
                    }
                }
                if (Keys.VALUE.equals(childName)) {
                    this.value = child;
                    if (flag == 0) {
                        break handled;
                    }
                }
                if (Keys.INLINE_STRING.equals(childName)) {
                    this.inlineString = child;
                    if (flag == 0) {
                        break handled;
                    }
                }
                if (this.otherChildren == null) {
                    this.otherChildren = new ArrayList<>(2);
                }
                this.otherChildren.add(child);
            }
            child = child.nextSibling();
            if (flag != 0) {
                break;
            }
        }
    }

    public final CellAddress getAddress() {
        return new CellAddress(this.row.rowIndex, this.column);
    }

    @Override
    public final String toString() {
        // Same text as getReference, with the decoded prefix in front.
        return new StringBuilder(PREFIX).append(CellRange.columnName(this.column)).append(this.row.rowIndex).toString();
    }

    /**
     * Looks up the element's ID value through the relationships of the owning row's scope
     * document, for the scope's part. The value must be non-null because its length is read. An
     * empty id gives a null resolved node, and so a null target in the Binding.
     */
    public final void addBinding(TemplateNode templateNode, boolean active) {
        if (this.bindings == null) {
            this.bindings = new ArrayList<>(1);
        }
        String id = templateNode.getAttributeValue(ElementUtil.ID);
        Scope scope = this.row.scope;
        TemplateNode resolved = id.length() > 0 ? scope.document.relationships.find(scope.part, id) : null;
        this.bindings.add(new Binding(this, templateNode, resolved, active));
    }

    public final void addListener(Listener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>(1);
        }
        this.listeners.add(listener);
    }

    /**
     * Grows the array by one slot on each call, copying the existing items and keeping their
     * order; the new item goes in the last slot.
     */
    public final void addItem(Item item) {
        this.items = this.items == null ? new Item[1] : Arrays.copyOf(this.items, this.items.length + 1);
        this.items[this.items.length - 1] = item;
    }

    public final String getReference() {
        return CellRange.columnName(this.column) + this.row.rowIndex;
    }

    /**
     * The target group must already hold a cell at this column. Otherwise indexOf gives -1 and set
     * throws. The replaced cell drops out of that list. The row shift is the target row minus the
     * current row; moving from row 4 to row 9 shifts trackers and listeners by 5 rows and 0
     * columns.
     */
    final void moveTo(Group group, CellRange cellRange) {
        int rowDelta = group.rowIndex - this.row.rowIndex;
        // rowDelta is taken before row is reassigned, and the cell leaves its old list before it
        // enters the new one.
        this.row.cells.remove(this);
        TemplateNode2 replaced = group.getCell(this.column);
        int flag = ImageInfo.mode;
        group.cells.set(group.cells.indexOf(replaced), this);
        this.row = group;
        // Trackers are only offset and marked as moved here; their references change when update
        // is called later.
        if (this.trackers != null) {
            Iterator<PositionTracker> it = this.trackers.iterator();
            while (it.hasNext()) {
                it.next().offset(rowDelta, 0);
                if (flag != 0) {
                    break;
                }
            }
        }
        if (this.listeners != null) {
            Iterator<Listener> it2 = this.listeners.iterator();
            while (it2.hasNext()) {
                it2.next().offset(cellRange, rowDelta, 0);
                if (flag != 0) {
                    break;
                }
            }
        }
    }
}
