package hr.fenroria.templater;

import java.util.ArrayList;

final class Bucket {
	public final ArrayList<IndexEntry> entries = new ArrayList<>();
	int minKey = 0;
	int maxKey = Integer.MAX_VALUE;
	/** Set when the entries must be sorted again before the next cursor lookup. */
	boolean sorted = true;
	int lastKey = Integer.MAX_VALUE;
	int lastIndex = 0;
	public Bucket() {}
}
