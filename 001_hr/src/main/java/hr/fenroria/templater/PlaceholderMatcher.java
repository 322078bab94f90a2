/*
 * Turns each tag match in an element's text into a Placeholder2, appending it to the element's
 * substitution list and inserting it into the buffer in document order. init must run before
 * matches for each element text; it resets the search position and the set of names seen.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class PlaceholderMatcher implements NodeMatcher<Placeholder2> {

    private ArrayList<Placeholder2> items;
    private String text;
    private String placeholderName;
    private TextNode context;
    private TemplateElement node;

    private int cursor;

    private final HashSet<String> seen = new HashSet<>();
    private Placeholder2 last = null;
    private final NodeComparator<Placeholder2> callback = this::isAfterLast;

    public final void init(String numericString,
                           String cd,
                           TextNode context,
                           TemplateElement node) {

        text = numericString;
        placeholderName = cd;
        this.context = context;
        seen.clear();
        cursor = 0;
        this.node = node;
        items = node.substitutions;
    }

    @Override
    public final boolean matches(MatchContext match,
                                 NodeBuffer<Placeholder2> buffer) {

        // Searching from just past the previous match maps repeated identical tags to successive
        // occurrences in the text.
        int offset = text.indexOf(match.tag, cursor);
        cursor = offset + match.tag.length();
        Placeholder2 placeholder = new Placeholder2(node,
                match,
                placeholderName,
                context,
                offset);
        // The list is created on first use and stored in the element, so the element and later
        // placeholders share it.
        if (items == null) {
            node.substitutions
                    = items
                    = new ArrayList<Placeholder2>();
        }
        // last must be set before insertSorted, because the callback compares buffer entries
        // against it.
        last = placeholder;
        items.add(placeholder);
        buffer.insertSorted(placeholder, callback);
        // A name seen twice for this element marks the element as fixed.
        if (!seen.add(match.name)) {
            node.fixed = true;
        }
        return true;
    }

    private boolean isAfterLast(Placeholder2 e) {
        return e.compareOrder(last) > 0;
    }
}
