/*
 * Marks one tag occurrence in a Template2. It records the offset where the tag starts in the
 * template text, the replacement value, and the argument array the tag resolves with. The argument
 * array is shared with the template or tag until assign has to write into the template's own
 * array. setValue allows only one assignment per slot.
 */
package hr.fenroria.templater;

final class Slot implements TagNode {
	@Override
	public final Tag getTag() {
		return tag;
	}

	@Override
	public final int getState() {
		return state;
	}

	@Override
	public final void setState(int state) {
		this.state = state;
	}

	public final Template2 template;
	public final int index;
	public final Tag tag;
	public final int start;
	String value;
	boolean filled;
	public String[] values;
	private int state;
	private int counter;

	Slot(Template2 template, int index, Tag tag, int start, String value, boolean filled) {
		counter = 0;
		this.template = template;
		this.index = index;
		this.tag = tag;
		this.start = start;
		this.value = value;
		this.filled = filled;
		// When both argument lists are present, values become the tag's args followed by the
		// template's first arg. For example, tag {a,b} and template {x,y} give {a,b,x}.
		if (tag.args.length == 0) {
			this.values = template.args;
		} else if (template.args.length == 0) {
			this.values = tag.args;
		} else {
			String[] temp = new String[tag.args.length + 1];
			int i = 0;
			for (String a : tag.args) {
				temp[i] = a;
				i++;
			}
			temp[temp.length - 1] = template.args[0];
			this.values = temp;
		}
	}

	public Slot(Template2 template, Tag tag, int start) {
		// The index is the template's current slot count, so it equals the position the slot takes
		// if it is added next. The value starts as the tag's own text, and the slot starts
		// unfilled.
		this(template, template.slots.size(), tag, start, tag.text, false);
	}

	public final void assign(String item, TagCollector<Slot> func) {
		// Cloning stops the write below from changing the template's args array, which other slots
		// may share.
		if (values == template.args) {
			this.values = values.clone();
		}
		this.values[values.length - 1] = item;
		func.register(item, this);
	}

	@Override
	public final int nextIndex() {
		// Pre-increment, so the first call returns 1.
		return ++counter;
	}

	@Override
	public final boolean isFilled() {
		return filled;
	}

	public final void setValue(String value) {
		if (filled) {
			throw new IllegalArgumentException(ALREADY_SET_MESSAGE + tag.text);
		}
		this.value = value;
		filled = true;
	}

	private static final String ALREADY_SET_MESSAGE = decode("");

	// Strings are stored XOR-encoded with a repeating seven-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 116;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 57;
					break;
				case 4:
					key = 88;
					break;
				case 5:
					key = 124;
					break;
				default:
					key = 93;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
