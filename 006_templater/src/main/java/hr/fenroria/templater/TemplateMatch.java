/*
 * Holds a piece of template text together with the tag slots found in it. appendTo rebuilds the
 * output by copying the text between slots and inserting each slot's replacement, then appending
 * the suffix. withArgs copies the slots into a new match with other args and position, keeping
 * each slot's replacement state.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class TemplateMatch {
	private String text;
	/**
	 * Must be sorted by start and must not overlap, because appendTo copies text from the previous
	 * slot's end up to the next slot's start.
	 */
	public final ArrayList<TemplateSlot> matches;
	public final String[] args;
	public final String suffix;
	public int position;
	public boolean complete;

	public TemplateMatch(String text, ArrayList<TemplateSlot> tags, String suffix, String[] args, int position, boolean complete) {
		this.text = text;
		this.matches = tags;
		this.suffix = suffix;
		this.args = args;
		this.position = position;
		this.complete = complete;
	}

	public final TemplateMatch withArgs(String[] args, int position) {
		// A match without slots goes through create and then takes the given position.
		if (matches.isEmpty()) {
			TemplateMatch plain = create(text, suffix, args);
			plain.position = position;
			return plain;
		}

		var cloned_matches = new ArrayList<TemplateSlot>(matches.size());
		var m = new TemplateMatch(text, cloned_matches, suffix, args, position, complete);
		for (int i = 0; i < matches.size(); i++) {
			var match = matches.get(i);
			// Copies are marked as not inner and point back to the new match.
			cloned_matches.add(new TemplateSlot(m, match.index, match.element, match.start, match.replacement, match.replaced, false));
		}
		return m;
	}

	public final void appendTo(StringBuilder builder) {
		if (matches.size() == 0) {
			builder.append(text).append(suffix);
			return;
		}

		var last_index = 0;
		for (int i = 0; i < matches.size(); i++) {
			var m = matches.get(i);
			builder.append(text, last_index, m.start);
			builder.append(m.replacement);
			// Worked case: text "a {x} b", a slot at start 2 with raw "{x}" and replacement "1"
			// gives "a 1 b" plus the suffix.
			last_index = m.start + m.element.raw.length();
		}
		builder.append(text, last_index, text.length()).append(suffix);
	}

	@Override
	public final String toString() {
		var b = new StringBuilder();
		b.append(position).append(": ");
		appendTo(b);
		return b.toString();
	}

	/**
	 * Shared by every slot-free match, so adding to it would affect all of them.
	 */
	private final static ArrayList<TemplateSlot> EMPTY_MATCHES = new ArrayList<>(0);

	public static TemplateMatch create(String text, String suffix, String[] args) {
		return new TemplateMatch(text, EMPTY_MATCHES, suffix, args, -1, false);
	}
}
