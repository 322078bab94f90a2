/*
 * Holds one template line: head text with tag elements at fixed offsets, trailing text, and the
 * argument values bound to the line. bind copies a node for new argument values, re-creating every
 * element so that it points at the new owner. render rebuilds the text by substituting each
 * element's current value for its tag. Nodes without elements come from NodeFactory and share one
 * empty list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class TemplateNode {
    final ArrayList<TemplateElement> parts;
    final String[] args;
    int lineNumber;
    private final String head;
    final String tail;

    public final TemplateNode bind(final String[] values, final int line) {
        // Part-less nodes use NodeFactory's shared empty list, and then take the given line number.
        if (parts.isEmpty()) {
            final TemplateNode plain = NodeFactory.instance.createNode(head, tail, values);
            plain.lineNumber = line;
            return plain;
        }
        final ArrayList<TemplateElement> fresh = new ArrayList<TemplateElement>(parts.size());
        // The node must exist before its elements, since each element takes it as owner and
        // derives its segments from the new args.
        final TemplateNode node = new TemplateNode(head, fresh, tail, values, line);
        for (int ix = 0; ix < parts.size(); ix++) {
            final TemplateElement element = parts.get(ix);
            fresh.add(new TemplateElement(node, element.source, element.offset, element.value, element.modified));
        }
        return node;
    }

    public final void render(final StringBuilder target) {
        if (parts.size() == 0) {
            target.append(head).append(tail);
            return;
        }
        int cursor = 0;
        for (int ix = 0; ix < parts.size(); ix++) {
            final TemplateElement part = parts.get(ix);
            // Elements must be in ascending, non-overlapping offset order; a cursor past the next
            // offset makes append throw.
            target.append(head, cursor, part.offset);
            target.append(part.value);
            // Skips the original tag text. For example, head "Hi [[n]]!" with an element at 3
            // whose value is "Bob" renders "Hi Bob!".
            cursor = part.offset + part.source.openTag.length();
        }
        target.append(head, cursor, head.length()).append(tail);
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(lineNumber).append(": ");
        render(builder);
        return builder.toString();
    }

    public TemplateNode(final String head, final ArrayList<TemplateElement> parts, final String tail, final String[] args, final int line) {
        this.head = head;
        this.parts = parts;
        this.tail = tail;
        this.args = args;
        lineNumber = line;
    }
}
