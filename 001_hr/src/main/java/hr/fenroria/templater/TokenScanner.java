/*
 * Turns each matched tag into a placeholder of the current section, found by searching the text
 * forward from a cursor. Each placeholder is inserted into the buffer in the engine's comparator
 * order. Callers must set section, text, position and placeholders before matching.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class TokenScanner implements NodeMatcher<Placeholder> {

    @Override
    public final boolean matches(MatchContext tag, NodeBuffer<Placeholder> scopedMatchingBuffer) {
        // For example, in "{x}{x}" the first x tag is found at 0 and the cursor moves to 3, so the
        // second is found at 3.
        int tokenPosition = this.text.indexOf(tag.text, this.position);
        this.position = tokenPosition + tag.text.length();
        Placeholder m = new Placeholder(this.section, tag, tokenPosition);
        placeholders.add(m);
        scopedMatchingBuffer.insertSorted(m, this.engine.comparator);
        // a repeated tag name marks the section
        if (!this.seen.add(tag.name)) {
            this.section.hasDuplicates = true;
        }
        return true;
    }

    ArrayList<Placeholder> placeholders;

    final HashSet<String> seen;

    Section section;

    int position;

    String text;

    TokenScanner(Engine engine) {
        this.engine = engine;
        this.seen = new HashSet<>();
    }

    private Engine engine;
}
