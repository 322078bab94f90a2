/*
 * Holds one element's state within a Document2: its position, its name parts, its start, content
 * and end nodes, and lists of attributes, children, bindings, listeners and references that are
 * created only when first needed. It can be built bare, copied from another element, or parsed
 * from a TemplateNode. Later calls then attach references, listeners and expressions. moveTo hands
 * the element to another document, shifting its bindings and telling its listeners by the
 * difference in document length.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

final class Element2 {
    Document2 parent;

    public int position;
    public String name;
    public int index = -1;
    public TemplateNode startNode;
    public TemplateNode endNode;
    public TemplateNode contentNode;
    public TemplateProcessor scope;
    public boolean copied;
    public String namespace;
    public String localName;
    public ArrayList<Attribute> attributes;
    public ArrayList<TemplateNode> children;
    public ArrayList<Binding> bindings;
    public ArrayList<ElementListener> listeners;
    public ArrayList<PendingReference> references;
    public TemplateSection resolver;
    public Expression[] expressions;
    public Section[] sections;
    public Section[] blocks;

    private Element2(Document2 parent, int position) {
        this.parent = parent;
        this.position = position;
    }

    /**
     * The copy shares the source's attributes and children lists rather than duplicating them. It
     * takes none of the source's bindings, listeners, references, expressions, sections, scope or
     * resolver. A null source leaves only parent and position set, with index at -1.
     */
    public Element2(Document2 parent, int position, Element2 element) {
        this(parent, position);
        if (element == null) {
            return;
        }
        this.namespace = element.namespace;
        this.localName = element.localName;
        this.startNode = element.startNode;
        this.name = element.name;
        this.index = element.index;
        // The end node is cloned only when the source is flagged copied; otherwise both elements
        // point at the same end node.
        this.endNode = element.endNode != null && element.copied ? new TemplateNode(element.endNode) : element.endNode;
        this.copied = element.copied;
        this.contentNode = element.contentNode;
        this.attributes = element.attributes;
        this.children = element.children;
    }

    /**
     * Sorts the node's attributes and child nodes into dedicated fields, and gathers whatever is
     * unrecognised into lists.
     */
    public Element2(Document2 parent, TemplateNode node, int position, int nameOffset) {
        this.parent = parent;
        this.position = position;
        for (Attribute attr : node.getAttributes()) {
            final AttributeName name = attr.name;
            final String value = attr.getValue();
            if (AttributeNames.indexAttr.equals(name)) {
                // An index attribute overrides the position argument; the label's length minus
                // nameOffset is passed along with it.
                this.position = CellRange.labelToIndex(value, value.length() - nameOffset);
            } else if (AttributeNames.nameAttr.equals(name)) {
                this.namespace = value;
            } else if (AttributeNames.localNameAttr.equals(name)) {
                this.localName = value;
            } else {
                // The list is created with capacity 2 on first use, so it stays null when every
                // attribute is recognised.
                if (attributes == null) {
                    attributes = new ArrayList<Attribute>(2);
                }
                attributes.add(attr);
            }
        }
        for (TemplateNode child = node.firstChild(); child != null; child = child.nextSibling()) {
            final AttributeName name = child.key;
            // If a key repeats, the later child wins the field.
            if (AttributeNames.startAttr.equals(name)) {
                this.startNode = child;
            } else if (AttributeNames.contentAttr.equals(name)) {
                this.contentNode = child;
            } else if (AttributeNames.endAttr.equals(name)) {
                this.endNode = child;
            } else {
                if (children == null) {
                    children = new ArrayList<TemplateNode>(2);
                }
                children.add(child);
            }
        }
    }

    /**
     * The key uses the current parent's length, so it changes after moveTo.
     */
    public final Bounds createKey() {
        return new Bounds(parent.length, position);
    }

    private static final String labelPrefix;
    // decodes the prefix with a repeating 7-value xor key
    static {
        char[] buf = "".toCharArray();
        for (int bp = 0, bq = buf.length; bp < bq; bp++) {
            int key;
            switch (bp % 7) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 11;
                    break;
                case 4:
                    key = 73;
                    break;
                case 5:
                    key = 40;
                    break;
                default:
                    key = 66;
                    break;
            }
            buf[bp] = (char) (buf[bp] ^ key);
        }
        labelPrefix = new String(buf).intern();
    }
    @Override
    public final String toString() {
        // Builds the prefix, then the column label for position, then the parent document's
        // length.
        return new StringBuilder(labelPrefix).append(CellRange.indexToLabel(position)).append(parent.length).toString();
    }

    public final void addReference(TemplateNode templateNode, boolean lazy) {
        if (references == null) {
            references = new ArrayList<PendingReference>(1);
        }
        final String label = templateNode.getAttributeValue(CollectionUtils.referenceAttr);
        final Context ctx = parent.context;
        // An empty label skips the lookup and records a null target.
        final TemplateNode target = label.length() > 0 ? ctx.resolver.index.lookup(ctx.root, label) : null;
        references.add(new PendingReference(this, templateNode, target, lazy));
    }

    public final void addListener(ElementListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<ElementListener>(1);
        }
        listeners.add(listener);
    }

    public final void addExpression(Expression expr) {
        // Grows the array by exactly one slot per call, keeping expressions in insertion order.
        expressions = expressions == null ? new Expression[1] : Arrays.copyOf(expressions, expressions.length + 1);
        expressions[expressions.length - 1] = expr;
    }

    /**
     * Same as toString but without the prefix.
     */
    public final String describe() {
        return CellRange.indexToLabel(position) + parent.length;
    }

    final void moveTo(Document2 doc, CellRange pasteRange) {
        // The delta must be read before parent is reassigned below; for example, moving from
        // length 5 to length 8 gives 3.
        final int columnsDelta = doc.length - parent.length;
        parent.elements.remove(this);
        // The element already at this position in the target document is replaced in place,
        // keeping its slot in that list.
        Element2 oldElement = doc.elementAt(position);
        doc.elements.set(doc.elements.indexOf(oldElement), this);
        parent = doc;
        if (bindings != null) {
            for (Binding b : bindings) {
                b.shift(columnsDelta, 0);
            }
        }
        if (listeners != null) {
            for (ElementListener l : listeners) {
                l.onMove(pasteRange, columnsDelta, 0);
            }
        }
    }

}
