/*
 * Holds one template placeholder: its section, token, offset, value and a key path built from the
 * token's and section's paths. bindKey replaces the path's last segment with a key and registers
 * the placeholder in the buffer's index under that key, while setValue may succeed only once.
 */
package hr.fenroria.templater;

import java.util.Arrays;

final class Placeholder implements Positioned {

    private int depth;

    @Override
    public final int getDepth() {
        return depth;
    }

    @Override
    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final MatchContext token;
    public final int index;
    public final int offset;
    public final boolean optional;
    public final Section section;
    public String[] path;
    String key;
    String value;
    private int sequence = 0;
    @Override
    public final MatchContext getToken() {
        return token;
    }

    Placeholder(Section section, int index, MatchContext token, int offset, String value, boolean value_assigned, boolean optional) {
        this.section = section;
        this.index = index;
        this.token = token;
        this.offset = offset;
        this.value = value;
        this.assigned = value_assigned;
        this.optional = optional;
        // For example, token path {"a","b"} and section path {"s"} give a new array {"a","b","s"};
        // if either path is empty, the other array is shared rather than copied.
        this.path = token.path.length == 0
            ? section.path
            : section.path.length == 0
            ? token.path
            : Arrays.copyOf(token.path, token.path.length + 1);
        // only a combined path gets the section's first segment appended
        if (path != section.path && path != token.path) {
            path[path.length - 1] = this.section.path[0];
        }
    }

    public Placeholder(Section section, MatchContext token, int offset) {
        this(section, section.placeholders.size(), token, offset, token.text, false, true);
    }

    public final void bindKey(String key, NodeBuffer<Placeholder> scopedMatchingBuffer) {
        // The identity checks detect a shared array, and cloning first keeps the key write from
        // changing the section's or token's own path.
        if (path == section.path || path == token.path) {
            path = path.clone();
        }
        path[path.length - 1] = key;
        this.key = key;
        scopedMatchingBuffer.addToIndex(key, this);
    }

    @Override
    public final int nextSequence() {
        return ++sequence;
    }

    boolean assigned;

    @Override
    public final boolean isAssigned() {
        return assigned;
    }

    public final void setValue(String value) {
        // A second assignment throws, with the token text in the message.
        if (this.assigned) throw new IllegalArgumentException(MESSAGE_PREFIX + token.text);
        this.value = value;
        this.assigned = true;
    }

    private static final String MESSAGE_PREFIX = "";
}
