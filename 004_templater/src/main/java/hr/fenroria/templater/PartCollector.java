/*
 * Takes each tag match found while scanning one template line, records it as an Entry of that
 * line's part and adds it to the template's list for its tag. A cursor shared across matches moves
 * forward past every token found.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class PartCollector implements TagResolver<Entry> {
    final TemplateImpl template;
    private final String text;
    private final ArrayList collected;
    private final Part owner;
    private final Cursor cursor;

    @Override
    public final boolean resolve(Match match, TagList<Entry> tagEntries) {
        // Starting at the cursor makes a token that occurs twice on the line resolve to its next
        // occurrence, e.g. the second match gets the later position.
        int pos = text.indexOf(match.token, cursor.position);
        cursor.position = pos + match.token.length();
        Entry entry = new Entry(owner, match, pos);
        collected.add(entry);
        final class PendingFilter extends AbstractFunction1 implements SerializableFunction {
            @Override
            public final Object apply(Object o) {
                return template.isPending((Entry) o);
            }
        }
        // The filter passed with the entry asks the template whether an entry is still pending.
        tagEntries.add(entry, new PendingFilter());
        return true;
    }

    public PartCollector(TemplateImpl template, String text, ArrayList collected, Part owner, Cursor cursor) {
        this.template = template;
        this.text = text;
        this.collected = collected;
        this.owner = owner;
        this.cursor = cursor;
    }
}
