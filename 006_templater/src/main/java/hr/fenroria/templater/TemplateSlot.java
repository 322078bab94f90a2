/*
 * Represents one tag occurrence inside a TemplateMatch: its position, its replacement text and the
 * argument scope it resolves against. It also serves as a Cursor over its single parsed element.
 * replace may be called at most once.
 */
package hr.fenroria.templater;

final class TemplateSlot implements Cursor {
	public final TemplateMatch match;
	public final int index;
	public final ParsedTag element;
	public final int start;
	String replacement;
	boolean replaced;
	public final boolean inner;

	public String[] scope;
	private int cursor;
	String boundName;
	private int counter = 0;

	TemplateSlot(TemplateMatch match, int index, ParsedTag element, int start, String replacement, boolean replaced, boolean inner) {
		this.match = match;
		this.index = index;
		this.element = element;
		this.start = start;
		this.replacement = replacement;
		this.replaced = replaced;
		this.inner = inner;

		// Worked case: element args ["a","b"] and match args ["m","n"] give ["a","b","m"]; if
		// either side is empty, the other array is shared rather than copied.
		if (element.args.length == 0) {
			scope = match.args;
		} else if (match.args.length == 0) {
			scope = element.args;
		} else {
			var arr = new String[element.args.length + 1];
			for (var i = 0; i < element.args.length; i++) arr[i] = element.args[i];
			arr[arr.length - 1] = match.args[0];
			scope = arr;
		}
	}

	/**
	 * The new slot takes the next index after the match's current slots and starts with the raw
	 * tag text as its unreplaced replacement.
	 */
	public TemplateSlot(TemplateMatch match, ParsedTag element, int start) {
		this(match, match.matches.size(), element, start, element.raw, false, true);
	}

	public final void bindName(String name, TagQueue<TemplateSlot> path) {
		// The array shared with the match or the element is cloned before the write, so the last
		// entry changes only for this slot.
		if (scope == match.args || scope == element.args) scope = scope.clone(); // Clone for write
		scope[scope.length - 1] = name;
		boundName = name;
		path.addToName(name, this);
	}

	// Cursor
	@Override
	public final int count() {
		// Pre-increments, so the first call returns 1.
		return ++counter;
	}

	@Override
	public final boolean isReady() {
		return replaced;
	}

	@Override
	public final ParsedTag current() {
		return element;
	}

	@Override
	public final int index() {
		return cursor;
	}

	@Override
	public final void advance(int index) {
		this.cursor = index;
	}

	public final void replace(String value) {
		// A second replace on the same slot is rejected.
		if (replaced) throw new IllegalArgumentException("Multiple replace call on " + element.raw);
		this.replacement = value;
		replaced = true;
	}
}
