/*
 * Records one tag match inside a Part: where it sits in the owner's prefix, the text Part.appendTo
 * splices in, and the arguments derived from the match and owner. The replacement can be set only
 * once. appendArgument writes the last argument and registers the entry in a TagList under it.
 */
package hr.fenroria.templater;

/** A matched tag within a {@link Part}. */
final class Entry implements TemplateContext2 {
    /** The owner of this entry. */
    final Part owner;

    /** The match for this Entry. */
    final Match match;

    /** The original position in template string. */
    final int position;

    /** The replacement string. */
    String replacement;

    /**
     * Flag indicating that this value has been replaced with a string.
     */
    boolean replaced;

    /**
     * The context arguments; the last one can be set with {@code appendArgument(String, TagList)}.
     * The arguments are taken from the match and the owner.
     */
    String[] arguments;

    private final String content;

    public final void appendArgument(final String argument, final TagList<Entry> tags) {
        // When arguments is still the owner's or the match's array, cloning first keeps the owner,
        // the match and their other entries unchanged.
        if (arguments == owner.arguments || arguments == match.arguments) {
            arguments = arguments.clone();
        }
        arguments[arguments.length - 1] = argument;
        tags.add(argument, this);
    }

    private int depth;

    @Override
    public final int getOffset() {
        return depth;
    }

    @Override
    public final void setDepth(final int depth) {
        this.depth = depth;
    }

    @Override
    public final Match getScope() {
        return match;
    }

    @Override
    public final int getCount() {
        return TemplateContexts.count(this);
    }

    @Override
    public final String getContent() {
        return content;
    }

    /**
     * A second call throws with the tag content in the message; if the constructor passed replaced
     * as true, even the first call throws.
     */
    public final void setReplacement(final String value) {
        if (!replaced) {
            replacement = value;
            replaced = true;
        }
        else {
            throw new IllegalArgumentException(new MessageFormatter(
                    ArraySupport.wrapStrings(new String[]{"Multiple replace call on ", ""})
            ).format(ArraySupport.wrapValues(new Object[]{content})));
        }
    }

    Entry(Part owner, Match match, int position, String replacement, boolean replaced) {
        this.owner = owner;
        this.match = match;
        this.position = position;
        this.replacement = replacement;
        this.replaced = replaced;
        // Depth starts at 0 and is what getOffset reports.
        this.setDepth(0);

        // arguments are taken from the match, the owner, or the match followed by the owner's first argument
        if (match.arguments.length == 0) {
            arguments = owner.arguments;
        }
        else if (owner.arguments.length == 0) {
            arguments = match.arguments;
        }
        else {
            // Example: match arguments ["x", "y"] with owner arguments ["o", "p"] give ["x", "y",
            // "o"].
            final String[] newArgs = new String[match.arguments.length + 1];
            for (int i = 0; i < match.arguments.length; i++) {
                newArgs[i] = match.arguments[i];
            }
            newArgs[newArgs.length - 1] = owner.arguments[0];
            arguments = newArgs;
        }
        this.content = match.text;
    }

    public Entry(Part owner, Match match, int position) {
        // The match text is the initial replacement, so an entry that is never replaced reproduces
        // its tag unchanged.
        this(owner, match, position, match.text, false);
    }
}
