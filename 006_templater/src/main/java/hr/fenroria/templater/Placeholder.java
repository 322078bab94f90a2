/*
 * Records where one tag sits inside a template element, either in an attribute value or in an
 * XmlText child, together with its offset, its key path and the replacement text that
 * TemplateElement's write methods splice in. The Cursor members expose the parsed tag, a settable
 * position, a readiness flag and a match counter. Instances sort in document order through
 * compareOrder, which walks both owners up to a common parent.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

/** Represents single placeholder expression in Template document. */
final class Placeholder implements Cursor, Comparable {

    @Override
    public final ParsedTag current() {
        return spec;
    }

    private int position;

    @Override
    public final int index() {
        return position;
    }

    @Override
    public final void advance(int i) {
        // advance sets the position to i directly rather than adding to it.
        position = i;
    }

    /** Returns parent element current expression resides in. */
    public final TemplateElement owner;

    /** Index of the Placeholder in it's parent's Placeholders collection. */
    final int index;

    /** Parsed markup data. */
    public final ParsedTag spec;

    /** Start offset inside text (attribute’s value or text within text XML node). */
    final int offset;

    /** Name of the attribute whose value is markup expression. If null, expression is within node’s text. */
    final String name;

    /** If node is text node this contains instance of XmlText node. */
    final XmlText textNode;

    /** Path of keys for this placeholder. */
    public String[] path;

    /** Match counter increased on each count call. */
    private int matchCount;

    /** Whether placeholder was replaced. */
    public boolean replaced;

    /** Replacement value. */
    String replacement;

    public final boolean trackable;

    String assignedName;

    /**
     * Initializes object with given values. Typically used for initial creation of all fields.
     * @param owner Node that is a owner of the placeholder.
     * @param spec Parsed expression data.
     * @param attributeKey Attribute name to use.
     * @param textNode XML text node instance to use.
     * @param offset Offset inside owner's specific place.
     */
    Placeholder(TemplateElement owner, ParsedTag spec, String attributeKey, XmlText textNode, int offset) {
        // A new placeholder takes the next index in its owner's list and starts with the raw tag
        // text as replacement, so until replace is called the tag is written unchanged; replaced
        // stays false, so throwUnready still stops there.
        this(
            owner,
            owner.placeholders == null ? 0 : owner.placeholders.size(),
            spec,
            offset,
            attributeKey,
            textNode,
            spec.raw,
            false,
            true
        );
    }

    /**
     * Initializes object with given all fields set.
     */
    Placeholder(TemplateElement owner, int index, ParsedTag spec, int offset, String attributeKey, XmlText textNode, String replacement, boolean replaced, boolean trackable) {
        this.owner = owner;
        this.index = index;
        this.spec = spec;
        this.offset = offset;
        this.name = attributeKey;
        this.textNode = textNode;
        this.replacement = replacement;
        this.replaced = replaced;
        this.trackable = trackable;
        // Set path to avoid reference scanning
        if (spec.args.length == 0) {
            // Without arguments, the path is the owner's keys array itself, shared until
            // replaceTracked clones it.
            this.path = owner.keys;
        } else if (owner.keys.length == 0) {
            this.path = spec.args;
        } else {
            // Otherwise the arguments come first, followed by the owner's first key; for example,
            // arguments a and b with keys k give the path a, b, k.
            String[] p = new String[spec.args.length + 1];
            for(int i = 0; i < spec.args.length; i++)
                p[i] = spec.args[i];
            p[p.length - 1] = owner.keys[0];
            this.path = p;
        }
    }

    /**
     * Replaces expression with replacement using supplied value. Cannot be used with multiple values.
     * @param value Value to use for replacement after toString conversion.
     */
    public final void replace(Object value) {
        // A null value stores a null replacement, which the write methods treat as empty text or,
        // for a whole attribute value, as no attribute.
        replaceWith(value != null ? value.toString() : null);
    }

    /**
     * Replaces expression with data in given string.
     * @param replacement String text to use as replaced expression.
     */
    private void replaceWith(String replacement) {
        // A placeholder can be replaced only once; a second call throws.
        if (this.replaced)
            throw new IllegalArgumentException("Multiple replace called on " + spec.raw);
        this.replacement = replacement;
        this.replaced = true;
    }

    public final void replaceTracked(String name, TagQueue<Placeholder> placeholders) {
        // Clone path if it is still shared with owner's keys
        if (owner.keys == this.path || spec.args == this.path)
            this.path = this.path.clone();
        // The last path entry is overwritten with name, and the placeholder is registered under
        // that name in the queue.
        this.path[this.path.length - 1] = name;
        this.assignedName = name;
        placeholders.addToName(name, this);
    }

    @Override
    public final boolean isReady() {
        return replaced;
    }

    @Override
    public final int count() { 
        // Pre-increment, so the first call returns 1.
        return ++matchCount;
    }

    /**
     * Compares order of placeholders according to their position inside template document.
     */
    public final int compareOrder(Placeholder other) {
        // Same instance
        if (this == other)
            return 0;

        // Depth difference in general case
        int depthDiff = this.owner.depth - other.owner.depth;

        // Equalize both branches
        TemplateElement ownerA = this.owner, ownerB = other.owner;

        // Both owners are first lifted to the same depth, then raised together until they share a
        // parent; if they still differ, their priorities as siblings decide the order.
        while (ownerA.depth > ownerB.depth)
            ownerA = ownerA.parent;

        while (ownerA.depth < ownerB.depth)
            ownerB = ownerB.parent;

        // Go up until branches are equalized
        while (ownerA.parent != ownerB.parent) {
            ownerA = ownerA.parent;
            ownerB = ownerB.parent;
        }

        // Both points to the same element
        if (ownerA == ownerB) {
            // When both sides reach the same element, differing depths mean one owner is an
            // ancestor of the other, and the shallower one sorts first. Within one element,
            // placeholders of the same attribute follow their index, text placeholders sort before
            // attribute ones, and different attributes follow attribute order.
            if (depthDiff != 0)
                return depthDiff;

            // Same attribute
            if (this.name == null ? other.name == null : this.name.equals(other.name))
                return this.index - other.index;

            // Text before attributes, otherwise order of attributes
            return (this.name == null ? -1 : (other.name == null ? 1 : indexOfAttribute(this.owner.attributes, this.name) - indexOfAttribute(other.owner.attributes, other.name)));
        }

        // Check priority and use it’s difference
        return ownerA.priority - ownerB.priority;
    }

    /**
     * Returns -1 for a name that is not found.
     */
    private static int indexOfAttribute(ArrayList<StringPair> attributes, final String name) {
        for(int i = 0; i < attributes.size(); i++)
            if (attributes.get(i).first.equals(name))
                return i;
        return -1;
    }


    @Override
    public final int compareTo(Object other) {
        // Throws ClassCastException for anything but a Placeholder.
        return compareOrder((Placeholder)other);
    }

}
