/*
 * Holds template text as a prefix plus a suffix, with tag entries at positions inside the prefix.
 * Output is rebuilt by splicing each entry's replacement in place of its match text. withArguments
 * copies a part for new arguments and re-owns its entries, so each entry derives its arguments
 * again.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class Part {

    public final Part withArguments(String[] arguments, int index) {
        // Without segments the factory's part is returned, whose index is always -1 whatever index
        // was passed.
        if (segments.isEmpty()) {
            return TemplateBlockFactory.MODULE$.create(prefix, suffix, arguments);
        }
        else {
            final ArrayList<Entry> parts = new ArrayList<>(segments.size());
            // The part is built around the still-empty list because each entry needs the new part
            // as owner; the Entry constructor then takes arguments from it.
            final Part result = new Part(prefix, parts, suffix, arguments, index);
            for (int i = 0; i < segments.size(); i++) {
                final Entry seg = segments.get(i);
                parts.add(new Entry(
                        result,
                        seg.match,
                        seg.position,
                        seg.replacement,
                        seg.replaced));
            }
            return result;
        }
    }

    public final void appendTo(final StringBuilder builder) {
        if (segments.size() == 0) {
            builder.append(prefix).append(suffix);
        }
        else {
            // Segments must be in ascending, non-overlapping position order. Example: prefix "Hi
            // [[n]]!" with an entry at 3, match "[[n]]" and replacement "Bob" gives "Hi Bob!" and
            // then the suffix.
            int position = 0;
            for (int i = 0; i < segments.size(); i++) {
                final Entry part = segments.get(i);
                builder.append(prefix, position, part.position);
                builder.append(part.replacement);
                position = part.position + part.match.text.length();
            }
            builder.append(prefix, position, prefix.length()).append(suffix);
        }
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(index).append(": ");
        appendTo(sb);
        return sb.toString();
    }

    private final String prefix;
    final ArrayList<Entry> segments;
    final String suffix;
    final String[] arguments;
    int index;

    public Part(String prefix, ArrayList<Entry> segments, String suffix, String[] arguments, int index) {
        this.prefix = prefix;
        this.segments = segments;
        this.suffix = suffix;
        this.arguments = arguments;
        this.index = index;
    }
}
