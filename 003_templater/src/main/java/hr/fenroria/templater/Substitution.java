/*
 * Records one tag found in a template section: its match, section, text node, character position,
 * a value that can be set once, and the arguments it binds with. The constructor builds the
 * arguments from the match and section names, and setLastArg later swaps the final one. Instances
 * sort by the section tree first, then by name, attribute order and creation index within a
 * section.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class Substitution implements TagNode, Comparable {

    final int index;
    public final TagMatch match;
    public final TemplateElement section;
    final TextNode scope;
    final int position;
    final String name;

    /**
     * Handed out by nextIndex; starting at 0 means the first call returns 1.
     */
    private int counter;

    boolean valueSet;
    String value;
    public String[] args;
    private int order;

    @Override
    public final TagMatch getMatch() {
        return this.match;
    }

    @Override
    public final int getOrder() {
        return this.order;
    }

    @Override
    public final void setOrder( int order ) {
        this.order = order;
    }

    Substitution( TemplateElement section, TagMatch match, String name, TextNode scope, int position ) {
        // The index is the section's replacement count before this entry is added, so it equals
        // its list position. The value starts as the raw tag text and is not yet marked set.
        this( section, (section.replacements == null ? 0 : section.replacements.size()), match, position, name, scope, match.tag, false );
    }

    Substitution( TemplateElement section, int index, TagMatch match, int position, String name, TextNode scope, String value, boolean valueSet ) {

        this.section = section;
        this.index = index;
        this.match = match;
        this.position = position;
        this.name = name;
        this.scope = scope;
        this.value = value;
        this.valueSet = valueSet;

        // With no match args, the section's names array is shared rather than copied. Otherwise
        // the match args come first and only the first section name is appended; for example, args
        // [a, b] with names [x, y] give [a, b, x].
        if (match.args.length == 0) {
            this.args = section.names;
        } else if (section.names.length == 0) {
            this.args = match.args;
        } else {
            String[] t = new String[match.args.length + 1];
            for (int i = 0; i < match.args.length; i++) {
                t[i] = match.args[i];
            }
            t[t.length-1] = section.names[0];
            this.args = t;
        }
    }

    private static final String errorPrefix = decode("");

    // Reverses the XOR masking applied to string constants.
    private static String decode( String masked ) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 7;
                    break;
                case 4:
                    mask = 55;
                    break;
                case 5:
                    mask = 126;
                    break;
                default:
                    mask = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public final void setValue(String value) {
        // A value can be set only once; a second call throws, with the tag text in the message.
        if (this.valueSet) throw new IllegalArgumentException(errorPrefix + this.match.tag);

        this.value = value;
        this.valueSet = true;
    }

    public final void setLastArg(String newArg, MatchCallback<Substitution> callback) {
        // Cloning first leaves a shared section names array unchanged for other substitutions. If
        // args is empty, the write below throws.
        if (this.section.names == this.args) { this.args = this.args.clone(); }
        this.args[this.args.length-1] = newArg;
        callback.register(newArg, this);
    }

    @Override
    public final boolean isValueSet() {
        return this.valueSet;
    }

    @Override
    public final int nextIndex() {
        return ++this.counter;
    }

    public final int compareWith( Substitution item ) {
        if (this == item) return 0;

        int diff = this.section.depth - item.section.depth;
        TemplateElement one = this.section;
        TemplateElement two = item.section;

        while (one.depth > two.depth) one = one.parent;
        while (one.depth < two.depth) two = two.parent;

        // Go up until up to last common section
        while (one.parent != two.parent) {
            one = one.parent;
            two = two.parent;
        }

        // After both sections are lifted to equal depth and climbed to children of a common
        // parent, different nodes sort by sibling index. If the nodes are the same, one section
        // contains the other, and the shallower one sorts first; for example, depth 3 against its
        // depth 1 ancestor gives 2, placing this one after.
        if (one != two) {
            return one.index - two.index;
        } else if (diff != 0) {
            return diff;
        } else if (this.name != null && this.name.equals(item.name)) {
            return this.index - item.index;
        } else if (this.name == null) {
            return -1;
        } else if (item.name == null) {
            return 1;
        } else {
            // Within one section, a null name sorts first, then names sort by attribute position.
            // A name missing from the attributes gets -1, so it sorts before names that are
            // present.
            int d = indexOfName(this.section.attributes, this.name) - indexOfName(item.section.attributes, item.name);

            return d;
        }
    }

    private static int indexOfName( ArrayList<Attribute> in, String name ) {
        for (int i = 0; i < in.size(); i++) {
            if (in.get(i).key.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final int compareTo( Object other ) {
        return this.compareWith( (Substitution)other );
    }
}
