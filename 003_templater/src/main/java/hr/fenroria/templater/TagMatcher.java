/*
 * Turns each tag match in one text node into a Substitution of the current section and stores it
 * in the section's replacement list. init must run before each node's matches so that the search
 * position, seen names and target list start fresh.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class TagMatcher implements TagMatchListener<Substitution> {

    private final HashSet<String> seenNames = new HashSet<String>();

    private int searchFrom;
    private String text;
    private String tagName;
    private TextNode scope;
    private TemplateElement section;
    private ArrayList<Substitution> elements;
    private Substitution last;
    private final MatchHandler<Substitution> callback = this::isAfterLast;

    TagMatcher() {
        last = null;
    }

    public final void init( String str, String tn, TextNode scp, TemplateElement ins ) {
        this.text = str;
        this.tagName = tn;
        this.scope = scp;
        this.seenNames.clear();
        this.searchFrom = 0;
        this.section = ins;
        this.elements = ins.replacements;
    }

    @Override
    public final boolean onMatch( TagMatch m, MatchCallback<Substitution> dispatcher ) {

        // Searching from the end of the previous match gives repeated identical tags their
        // successive positions.
        final int p = text.indexOf(m.tag, this.searchFrom);
        this.searchFrom = p + m.tag.length();

        Substitution e = new Substitution(this.section, m, this.tagName, this.scope, p);
        if (this.elements == null) {
            // Created lazily and stored back into the section, so later constructors count it when
            // computing their index.
            this.elements = section.replacements = new ArrayList<Substitution>();
        }

        // last is set before dispatch, so the callback compares candidates against this new entry.
        this.last = e;
        this.elements.add(e);

        dispatcher.dispatch(e, callback);

        if (!this.seenNames.add(m.name)) {
            this.section.repeatable = true; // same tag name encountered again, can be repeated
        }

        return true;
    }

    private boolean isAfterLast( Substitution current ) {
        return (current.compareWith(last) > 0);
    }
}
