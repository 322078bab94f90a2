/*
 * One tag occurrence inside a TemplateNode, carrying its offset, replacement value and argument
 * segments. Segments may share the owner's args array until addSegment copies it before writing.
 * The index, label and position accessors expose the element through the Cursor interface.
 */
package hr.fenroria.templater;

final class TemplateElement implements Cursor {
    final TemplateNode owner;
    final TagInfo source;
    final int offset;
    String value;
    boolean modified;
    String[] segments;
    private final String name;
    private int depth;

    @Override
    public final int getIndex() {
        return depth;
    }

    @Override
    public final void setIndex(final int value) {
        depth = value;
    }

    @Override
    public final int getCount() {
        return IndexCounter.advance(this);
    }

    @Override
    public final TagInfo getPosition() {
        return source;
    }

    public final void addSegment(final String segment, final NodeStack<TemplateElement> stack) {
        // Copy-on-write: the owner's args and the tag's arguments are shared, so they are cloned
        // before the last slot is overwritten. Segments must be non-empty, or the index becomes -1
        // and the write throws.
        if (segments == owner.args || segments == source.arguments) segments = segments.clone();
        segments[segments.length - 1] = segment;
        stack.addToIndex(segment, this);
    }

    @Override
    public final String getLabel() {
        return name;
    }

    public final void setValue(final String value) {
        this.value = value;
        // Records that the value no longer equals the tag text, and bind carries the flag into
        // copies.
        modified = true;
    }

    TemplateElement(final TemplateNode owner, final TagInfo source, final int offset, final String value, final boolean modified) {
        this.owner = owner;
        this.source = source;
        this.offset = offset;
        this.value = value;
        this.modified = modified;
        setIndex(0);
        // Without tag arguments the element shares the node's args array, and without node args it
        // shares the tag's array.
        if (source.arguments.length == 0) {
            segments = owner.args;
        } else if (owner.args.length == 0) {
            segments = source.arguments;
        } else {
            // Own arguments followed by the node's first argument.
            final String[] arguments = source.arguments;
            final String[] combined = new String[arguments.length + 1];
            for (int ix = 0; ix < arguments.length; ix++) combined[ix] = arguments[ix];
            // For example, tag arguments ["a","b"] and node args ["x","y"] give segments
            // ["a","b","x"].
            combined[combined.length - 1] = owner.args[0];
            segments = combined;
        }
        name = source.openTag;
    }

    public TemplateElement(final TemplateNode owner, final TagInfo source, final int offset) {
        // The initial value is the tag text itself, so render reproduces the tag unchanged until
        // setValue is called.
        this(owner, source, offset, source.openTag, false);
    }
}
