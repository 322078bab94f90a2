/*
 * Represents one tag occurrence on a template line: its place among that line's tags, its tag
 * info, its start offset and its current text. The values array starts out shared with the line's
 * parts or the tag's attributes and is copied on the first addValue. replaceValue accepts only one
 * replacement per occurrence.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.StringContext;
import scala.collection.Seq;

final class ParamDef implements Node2 {
    final Template template;
    public final int position;
    public final TagInfo descriptor;
    public final int start;
    public String value;
    public boolean replaced;

    String[] values;
    private int lineIndex;

    @Override
    public final int getRow() {
        return lineIndex;
    }

    @Override
    public final void setRow(int value) {
        lineIndex = value;
    }

    @Override
    public final String getName() {
        return ElementUtil2.nameOf(this);
    }

    @Override
    public final int getColumn() {
        return ElementUtil2.incrementCounter(this);
    }

    @Override
    public final TagInfo getStyle() {
        return descriptor;
    }

    /**
     * Puts v in the last slot of values, then hands v and this occurrence to the queue's
     * addToGroup.
     */
    public final void addValue(String v, final IndexedQueue<ParamDef> tagQueue) {
        // the line's shared parts or the tag's attributes array is copied before it is changed
        if (values == template.parts || values == descriptor.attributes) {
            values = (String[]) values.clone();
        }

        values[values.length - 1] = v;
        tagQueue.addToGroup(v, this);
    }

    public final void replaceValue(String v) {
        // A second replacement is rejected, and an occurrence built with isVal true already counts
        // as replaced.
        if (replaced) {
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Multiple replace call on ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{ElementUtil2.nameOf(this)})));
        }

        value = v;
        replaced = true;
    }

    public ParamDef(Template t, int position, TagInfo d, int s, String value, boolean isVal) {
        template = t;
        this.position = position;
        descriptor = d;
        start = s;
        this.value = value;
        replaced = isVal;
        setRow(0);
        String[] parts;
        // Example: attributes {a,b} and line parts {c,d} give values {a,b,c}; with no attributes
        // the line's own parts array is shared as is.
        if (d.attributes.length == 0) {
            parts = t.parts;
        } else if (t.parts.length == 0) {
            parts = d.attributes;
        } else {
            // tag attributes followed by the line's first part
            String[] attributes = d.attributes;
            String[] merged = new String[attributes.length + 1];
            for (int i = 0; i < attributes.length; i++) {
                merged[i] = attributes[i];
            }
            merged[merged.length - 1] = t.parts[0];
            parts = merged;
        }
        values = parts;
    }

    public ParamDef(Template t, TagInfo d, int s) {
        // Position is the number of occurrences the line held before this one, so the first tag on
        // a line gets 0; the text starts as the open tag and is not yet replaced.
        this(t, t.aims.size(), d, s, d.openTag, false);
    }
}
