/*
 * Holds text as a head containing placeholder tokens at known offsets, followed by a tail appended
 * unchanged. instantiate gives a new instance its own copies of the placeholders, each pointing
 * back to it. appendTo writes the head with each token's text swapped for its placeholder's value.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class Template2 {
	private static final String marker = "".intern();
	private static final ArrayList<Placeholder> EMPTY_TAGS = new ArrayList<Placeholder>(0);
	public final String tail;
	public final String[] names;
	private String head;
	public final ArrayList<Placeholder> tags;
	public int depth;
	public boolean dirty;

	public Template2(String head, ArrayList<Placeholder> tags, String tail, String[] names, int depth, boolean dirty){
		this.head = head;
		this.tags = tags;
		this.tail = tail;
		this.names = names;
		this.depth = depth;
		this.dirty = dirty;
	}

	public final Template2 instantiate(String[] names, int depth) {
		if (tags.isEmpty()){
			return create(head, tail, names);
		}

		// The instance is built before the copies are made so each new Placeholder can refer to it
		// as its owner.
		ArrayList<Placeholder> tmp = new ArrayList<Placeholder>(tags.size());
		Template2 instance = new Template2(head, tmp, tail, names, depth, this.dirty);
		for(int i = 0; i < tags.size();i++){
			Placeholder tag = tags.get(i);
			tmp.add(new Placeholder(instance, tag.index, tag.tag, tag.offset, tag.value, tag.valueSet, false));
		}
		return instance;
	}
	
	public final void appendTo(StringBuilder sb){
		if (tags.size() == 0){
			sb.append(head).append(tail);
		}
		else{
			int offset = 0;
			// Tags must be in ascending, non-overlapping offset order. For head "Hi {n}!" with a
			// tag at offset 3 whose text is "{n}", this writes "Hi ", then the value, then "!".
			for(int i = 0; i < tags.size(); i++){
				Placeholder tag = tags.get(i);
				sb.append(head, offset, tag.offset);
				sb.append(tag.value);
				offset = tag.offset + tag.tag.text.length();
			}
			sb.append(head, offset, head.length()).append(tail);
		}
	}
	
	@Override
	public final String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(depth).append(marker);
		this.appendTo(sb);
		return sb.toString();
	}
	
	public static Template2 create(String prep, String app, String[] names){
		return new Template2(prep, EMPTY_TAGS, app, names, -1, false);
	}
}
