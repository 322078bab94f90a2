/*
 * Holds a template's text, the slots that mark replaceable spans in it, a suffix, and the
 * arguments the slots resolve with. appendTo rebuilds the output by copying the text between
 * slots, writing each slot's value in place of its tag text, and then adding the suffix. withArgs
 * derives a copy bound to other arguments, and recreates its slots so their argument arrays follow
 * the new template.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class Template2 {
	private String text;
	public final ArrayList<Slot> slots;
	public final String suffix;
	public final String[] args;
	public int index;
	public boolean hasDuplicates;

	public Template2(String text, ArrayList<Slot> slots, String suffix, String[] args, int index, boolean hasDuplicates) {
		this.text = text;
		this.slots = slots;
		this.suffix = suffix;
		this.args = args;
		this.index = index;
		this.hasDuplicates = hasDuplicates;
	}

	/** Creates a copy bound to the given args, with its slots recreated for the copy. */
	public final Template2 withArgs(String[] args, int index) {
		// A template with no slots has nothing to rebind, so a fresh one from create is returned.
		if (slots.isEmpty()) {
			return create(text, suffix, args);
		}
		ArrayList<Slot> slots = new ArrayList<Slot>(this.slots.size());
		Template2 template = new Template2(text, slots, suffix, args, index, hasDuplicates);
		for (int i = 0; i < this.slots.size(); i++) {
			final Slot a = this.slots.get(i);
			// Each copy keeps the original index, start, value and filled flag, but its argument
			// array is recomputed from the new template.
			slots.add(new Slot(template, a.index, a.tag, a.start, a.value, a.filled));
		}
		return template;
	}

	public final void appendTo(StringBuilder sb) {
		int start = 0;
		if (slots.size() == 0) {
			sb.append(text).append(suffix);
			return;
		}
		// Slots must be in ascending, non-overlapping start order. For example, text "Hi {n}!"
		// with a slot at 3, tag text "{n}" and value "Bo" appends "Hi ", "Bo", then "!" and the
		// suffix.
		for (int i = 0; i < slots.size(); i++) {
			Slot slot = slots.get(i);
			sb.append(text, start, slot.start);
			sb.append(slot.value);
			start = slot.start + slot.tag.text.length();
		}
		sb.append(text, start, text.length()).append(suffix);
	}

	private static final String separator = decode("");

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(index).append(separator);
		appendTo(sb);
		return sb.toString();
	}

	/**
	 * This list is shared by every template made through create, so nothing may add to it.
	 */
	private static final ArrayList<Slot> emptySlots = new ArrayList<Slot>(0);

	public static Template2 create(String text, String suffix, String[] args) {
		return new Template2(text, emptySlots, suffix, args, -1, false);
	}

	// Strings are stored XOR-encoded with a repeating seven-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 16;
					break;
				case 4:
					key = 70;
					break;
				case 5:
					key = 99;
					break;
				default:
					key = 43;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
