/*
 * Records one placeholder found in a template element: its token, text offset, optional value and
 * a path built from the token's and element's paths. A value can be assigned once, and setKey
 * rewrites the last path step and registers the placeholder in a buffer's index. compareOrder
 * sorts placeholders by document position, walking the element tree to a common level, then using
 * depth, index and attribute position.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class Placeholder2 implements Positioned, Comparable
{

    public String[] path;
    public final TemplateElement node;
    public final MatchContext token;

    public final boolean repeatable;

    final TextNode context;

    /**
     * The index is the element's current substitution count, so if this placeholder is appended
     * next it equals its list position; the value starts as the tag, unassigned, with repeatable
     * set.
     */
    Placeholder2(TemplateElement node, MatchContext token, String placeholderName, TextNode context, int offset)
    {
        this(node, node.substitutions == null ? 0 : node.substitutions.size(), token, offset, placeholderName, context, token.tag, false, true);
    }

    String value;
    public boolean assigned;

    final String name;
    final int index;
    final int offset;

    Placeholder2(TemplateElement node, int index, MatchContext token, int offset, String name, TextNode context, String value, boolean assigned, boolean repeatable)
    {
        this.node = node;
        this.index = index;
        this.token = token;
        this.offset = offset;
        this.name = name;
        this.context = context;
        this.value = value;
        this.assigned = assigned;
        this.repeatable = repeatable;
        // With no token path the element's own path array is shared, not copied; setKey checks for
        // that before writing.
        if (token.path.length == 0) {
            path = node.paths;
        }
        else if (node.paths.length == 0) {
            path = token.path;
        } else {
            // the token's path followed by the node's first path
            String[] tp = new String[token.path.length + 1];
            // For token path [a, b] and element paths [c, d] the result is [a, b, c].
            for (int i = 0; i < token.path.length; i++) {
                tp[i] = token.path[i];
            }
            tp[tp.length - 1] = node.paths[0];
            path = tp;
        }
    }

    @Override
    public final MatchContext getToken()
    {
        return token;
    }

    private int level;

    @Override
    public final int getLevel()
    {
        return level;
    }

    @Override
    public final void setLevel(int value)
    {
        level = value;
    }

    private int sequence;

    /**
     * Null stays null; any other object is stored as its toString text.
     */
    public final void setValue(Object value)
    {
        assign(value != null ? value.toString() : null);
    }

    private final static String errorPrefix;

    // decodes the prefix of the message thrown on a repeated assignment
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 81;
                    break;
                case 4:
                    key = 53;
                    break;
                case 5:
                    key = 34;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        errorPrefix = new String(chars).intern();
    }

    private void assign(String value)
    {
        // A second assignment throws, with the token's tag in the message; the short constructor
        // starts a placeholder unassigned.
        if (assigned)
            throw new IllegalArgumentException(errorPrefix + token.tag);
        this.value = value;
        assigned = true;
    }

    String key;

    public final void setKey(String value, NodeBuffer<Placeholder2> buffer)
    {
        // Cloning first keeps the element's shared paths array, and other placeholders still
        // sharing it, unchanged when the last step is replaced.
        if (node.paths == path)
            path = path.clone();
        path[path.length - 1] = value;
        key = value;
        buffer.addToIndex(value, this);
    }

    @Override
    public final boolean isAssigned()
    {
        return assigned;
    }

    @Override
    public final int nextIndex()
    {
        // Pre-increment, so the first call returns 1.
        return ++sequence;
    }

    public final int compareOrder(Placeholder2 that)
    {
        if (this == that) {
            return 0;
        }
        int xx = this.node.depth;
        int diff = xx - that.node.depth;

        TemplateElement pp1 = this.node;
        TemplateElement pp2 = that.node;

        // Raise the deeper element until both are at the same depth, then raise both until they
        // are siblings; sibling order then decides.
        while (pp1.depth > pp2.depth) {
            pp1 = pp1.parent;
        }

        while (pp1.depth < pp2.depth) {
            pp2 = pp2.parent;
        }

        while (pp1.parent != pp2.parent) {
            pp1 = pp1.parent;
            pp2 = pp2.parent;
        }

        if (pp1 != pp2) {
            return pp1.order - pp2.order;
        }

        // The elements are one, or one contains the other: the shallower sorts first, so depths 3
        // and 1 give 2 and the descendant comes after.
        if (diff != 0) {
            return diff;
        } else {
            // Within one element, equal names order by index; a null name here gives -1, a null
            // other name +1, and different names order by position in the element's attributes.
            if ((name != null && name.equals(that.name))) {
                return this.index - that.index;
            } else {
                if (name == null)
                    return -1;
                if (that.name == null)
                    return +1;
                return (indexOfName(node.attributes, name) - indexOfName(that.node.attributes, that.name));
            }
        }
    }

    private static int indexOfName(ArrayList<Attr2> attributes, String name)
    {
        // Linear search by name; -1 when no attribute matches.
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).name.equals(name))
                return i;
        }
        return -1;
    }

    @Override

    public final int compareTo(Object o)
    {
        // Anything that is not a Placeholder2 throws ClassCastException.
        return compareOrder((Placeholder2) o);
    }
}
