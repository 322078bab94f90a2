/*
 * Models a tag at a column position in a template row. It is built either from a marker node's
 * attributes and children or by copying another tag onto a new row. Sections, parts, listeners and
 * rules are created lazily and stay null until first added. key, toString and createRef identify
 * the tag by column and owner row. moveTo moves it to another row and shifts its listeners and
 * parts by the row difference.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;

final class TemplateTag {
    private static final String tagPrefix;

    static {
        tagPrefix = "".intern();
    }

    TemplateNode2 owner;
    public int position;

    public String label;
    public int parentIndex = -1;
    public TemplateNode startMarker;
    public TemplateNode endMarker;
    public TemplateNode elseMarker;
    public boolean nested;
    public String tagName;
    public String varName;
    public ArrayList<Attribute> attributes;
    public ArrayList<TemplateNode> children;

    public TemplateRenderer block;
    public ArrayList<PositionListener> listeners;
    public ArrayList<PartShifter> parts;
    public ArrayList<TagBinding> sections;
    public TemplateContext cursor;
    public Rule[] rules;

    private TemplateTag(TemplateNode2 owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    /**
     * A null src yields a bare tag. The attributes and children lists are the same objects as
     * src's, and block, listeners, parts, sections and rules are not carried over.
     */
    public TemplateTag(TemplateNode2 xl, int position, TemplateTag src) {
        this(xl, position);
        if (src == null)
            return;
        this.tagName = src.tagName;
        this.varName = src.varName;
        this.startMarker = src.startMarker;
        this.label = src.label;
        this.parentIndex = src.parentIndex;
        // The end marker gets a new TemplateNode only for nested tags; otherwise the node is
        // shared with src.
        this.endMarker = src.endMarker != null && src.nested ? new TemplateNode(src.endMarker) : src.endMarker;
        this.nested = src.nested;
        this.elseMarker = src.elseMarker;
        this.attributes = src.attributes;
        this.children = src.children;
    }

    /**
     * The position starts as lastRow and is replaced only when the marker carries a position
     * attribute.
     */
    public TemplateTag(TemplateNode2 xl, TemplateNode startMarker, int lastRow, int offset) {
        this(xl, lastRow);
        for (Attribute attr: startMarker.getAttributes()) {
            final QualifiedName name = attr.name;
            String value = attr.getValue();
            if (Keys.positionAttribute.equals(name)) {
                this.position = CellRange.parseColumnLetters(value, value.length() - offset); /* override position */
            } else if (Keys.tagAttribute.equals(name)) { /* custom tag */
                this.tagName = value;
            } else if (Keys.variableAttribute.equals(name)) { /* variable name */
                this.varName = value;
            } else {
                if (this.attributes == null)
                    this.attributes = new ArrayList<Attribute>(2);
                this.attributes.add(attr);
            }
        }
        // If a marker kind repeats, the last child of that kind wins. Every other child goes into
        // children in order.
        for (TemplateNode child = startMarker.firstChild(); child != null; child = child.nextSibling()) {
            final QualifiedName name = child.qName;
            if (Keys.startElement.equals(name)) {
                this.startMarker = child;
            } else if (Keys.elseElement.equals(name)) {
                this.elseMarker = child;
            } else if (Keys.endElement.equals(name)) {
                this.endMarker = child;
            } else {
                if (this.children == null)
                    this.children = new ArrayList<TemplateNode>(2);
                this.children.add(child);
            }
        }
    }

    public final Reference createRef() {
        return new Reference(owner.row, position);
    }

    @Override
    public final String toString() {
        // Gives the same text as key with tagPrefix in front.
        return new StringBuilder(tagPrefix).append(CellRange.columnLabel(position)).append(owner.row).toString();
    }

    public final void addSection(TemplateNode nested, boolean inverted) {
        if (sections == null)
            sections = new ArrayList<TagBinding>(1);
        String elementName = nested.attributeValue(NodeIds.elementReference);
        // An empty reference attribute means no parent. Otherwise the element is found through the
        // document index from the source root. The attribute value must be non-null, because its
        // length is read.
        TemplateNode elementParent = elementName.length() > 0 ? owner.source.document.index.find(owner.source.root, elementName) : null;
        sections.add(new TagBinding(this, nested, elementParent, inverted));
    }

    public final void addPart(PartShifter part) {
        if (parts == null)
            parts = new ArrayList<PartShifter>(1);
        parts.add(part);
    }

    public final void addRule(Rule rule) {
        // The array grows by one on each call, so adding n rules makes n copies. Insertion order
        // is kept.
        if (rules == null)
            rules = new Rule[1];
        else
            rules = Arrays.copyOf(rules, rules.length + 1);
        rules[rules.length - 1] = rule;
    }

    public final String key() {
        return CellRange.columnLabel(position) + owner.row;
    }

    final void moveTo(TemplateNode2 r) {
        // Computed before owner changes. Moving from row 5 to row 8 gives 3.
        int diff = r.row - owner.row;
        owner.tags.remove(this);
        TemplateTag tt = r.findTag(position); /* first see if there is already some */
        // Takes over the list slot of the tag r.findTag returns for this position, so r's tag
        // count is unchanged.
        r.tags.set(r.tags.indexOf(tt), this);
        owner = r;
        // Listeners and parts move by the row difference only, with a column shift of 0.
        if (listeners != null) {
            for (PositionListener p: listeners) {
                p.shift(diff, 0);
            }
        }
        if (parts != null) {
            for (PartShifter p: parts) {
                p.shift(diff, 0);
            }
        }
    }
}
