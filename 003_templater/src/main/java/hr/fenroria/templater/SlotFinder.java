/*
 * Turns each tag match into a Slot bound to the current template, then records it in the slot list
 * and the collector. It flags the template when a tag name repeats. source, offset, slots and
 * template must be set before matching starts.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class SlotFinder implements TagMatchListener<Slot> {
	private TemplateProcessor host;

	SlotFinder(TemplateProcessor template) {
		this.host = template;
		this.names = new HashSet<String>();
	}

	final HashSet<String> names;
	String source;
	int offset;
	ArrayList<Slot> slots;
	Template2 template;

	@Override
	public final boolean onMatch(Tag match, TagCollector<Slot> collector) {
		// Searching from the end of the previous match maps repeated identical tag texts to their
		// successive occurrences.
		int next = source.indexOf(match.text, this.offset);
		this.offset = next + match.text.length();
		Slot item = new Slot(template, match, next);
		slots.add(item);
		collector.add(item, host.context);
		if (!names.add(match.name)) {
			template.hasDuplicates = true;
		}
		return true;
	}
}
