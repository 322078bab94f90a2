/*
 * Records each matched token as a placeholder of the current template, and also inserts it into
 * the output list in the owner's order. It marks the template dirty when a token name repeats;
 * source, tags and template must be set before matching.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class TemplateVisitor implements Matcher2<Placeholder> {
	private Parser owner;
	
	TemplateVisitor(Parser owner){
		this.owner = owner;
		this.seenNames = new HashSet<String>();
	}
	
	ArrayList<Placeholder> tags;
	String source;
	Template2 template;
	int cursor;
	final HashSet<String> seenNames;
	
	@Override
	public final boolean matches(Token tag, IndexedList<Placeholder> out){
		// Searching from the cursor, which then moves past the match, makes repeated token text
		// resolve to successive occurrences, so tokens must arrive in source order.
		final int offset = source.indexOf(tag.text, cursor);
		cursor = offset + tag.text.length();
		final Placeholder t = new Placeholder(template, tag, offset);
		tags.add(t);
		
		out.insertSorted(t, owner.ordering);
		
		if (!seenNames.add(tag.name)){
			template.dirty = true;
		}
		
		return true;
	}
}
