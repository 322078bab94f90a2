package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Index of range nodes, grouped per archive entry. Each bucket keeps a
 * cursor cache for lookups by start row.
 */
final class NodeIndex {

	final HashMap<ArchiveEntry, Bucket> buckets = new HashMap<>();
	/** Parent nodes whose child list was changed. */
	final HashSet<TemplateNode> detached = new HashSet<>();

	int count = 0;
	private final StringBuilder scratch = new StringBuilder();

	private static final ArrayList<IndexEntry> EMPTY = new ArrayList<>(0);
	private static final Comparator<IndexEntry> ORDER = (a, b) -> {
		if (a.range.startRow != b.range.startRow) return a.range.startRow - b.range.startRow;
		return a.range.startColumn - b.range.startColumn;
	};

	public NodeIndex() {}

	/** Whether any entries are indexed for the given archive entry. */
	public final boolean hasEntriesFor(ArchiveEntry entry) {
		if (count == 0) return false;
		var bucket = buckets.get(entry);
		return bucket != null && bucket.entries.size() > 0;
	}

	/** Builds a bucket for every archive entry that has a range list. */
	public final void indexAll(ArrayList<ArchiveEntry> files) {
		for (var entry : files) {
			var pair = buckets;
			var refs = entry.getRoot().findAll(Keys.RANGE_LIST);
			if (!refs.isEmpty()) {
				var bucket = new Bucket();
				pair.put(entry, bucket);
				var match = refs.get(0);
				for (var ref : match.getChildren()) {
					var ie = new IndexEntry(ref, entry, scratch);
					bucket.entries.add(ie);
				}
				count += bucket.entries.size();
			}
		}
	}

	/** Shifts the rows of entries within the row span that overlap the range's columns. */
	public final void adjustMatches(CellRange range, int startRow, int endRow, int delta) {
		var bucket = buckets.get(range.sheet);
		if (bucket == null) return;
		int minRow = Math.max(range.startRow, startRow);
		for (var entry : bucket.entries) {
			var r = entry.range;
			if (r.startRow < minRow || r.endRow > endRow || r.startColumn > range.endColumn || r.endColumn < range.startColumn) continue;
			r.shiftRows(delta);
			entry.refreshText();
		}
		bucket.sorted = true;
	}

	/** Shifts the columns of entries lying right of the range. */
	public final void retargetEntries(CellRange range, int delta) {
		var bucket = buckets.get(range.sheet);
		if (bucket == null) return;
		for (var entry : bucket.entries) {
			if (entry.range.isStrictlyRightOf(range)) {
				entry.range.shiftColumns(delta);
				entry.refreshText();
			}
		}
	}

	/** Removes entries contained in the range together with their nodes. */
	public final void removeMatching(CellRange range) {
		var bucket = buckets.get(range.sheet);
		if (bucket == null) return;
		for (int i = 0; i < bucket.entries.size(); i++) {
			var entry = bucket.entries.get(i);
			if (entry.range.contains(range)) {
				var parent = entry.node.parent;
				bucket.entries.remove(i);
				entry.node.detach();
				detached.add(parent);
				count--;
				i--;
			}
		}
		bucket.sorted = true;
	}

	/** Copies the entries' nodes and indexes the copies at the given offsets. */
	public final void cloneEntries(ArrayList<IndexEntry> entries, int columnDelta, int rowDelta) {
		if (entries.isEmpty()) return;
		var bucket = buckets.get(entries.get(0).range.sheet);
		if (bucket == null) return;
		for (var entry : entries) {
			var src = entry.node;
			var copy = new TemplateNode(src);
			var parent = entry.node.parent;
			parent.appendChild(copy);
			var clone = new IndexEntry(copy, entry.range.sheet, scratch);
			clone.range.shiftColumns(columnDelta);
			clone.range.shiftRows(rowDelta);
			bucket.entries.add(clone);
			clone.refreshText();
			detached.add(parent);
		}
		bucket.sorted = true;
		count += entries.size();
	}

	/** Adds a node for the range, creating the range list after its anchor node when missing. */
	public final IndexEntry addEntry(CellRange range, Scope parent) {
		var ns = parent.entry;
		var node = ns.getRoot().find(Keys.RANGE_LIST);
		if (node == null) {
			node = ns.getRoot().find(Keys.RANGE_LIST_ANCHOR);
			if (node == null) throw new IllegalArgumentException(message);
			var refEl = new TemplateNode(Keys.RANGE_LIST, ns.getNamespace());
			node.insertAfter(refEl);
			refEl.setAttribute(Keys.RANGE_LIST_ATTRIBUTE, "");
			node = refEl;
		}
		detached.add(node);
		var sb = scratch;
		sb.setLength(0);
		range.appendTo(sb);
		var ref = new TemplateNode(Keys.RANGE_ITEM, ns.getNamespace());
		node.appendChild(ref);
		ref.setAttribute(Keys.RANGE_REF, sb.toString());
		var entry = new IndexEntry(ref, range.sheet, sb);
		var bucket = buckets.get(range.sheet);
		if (bucket == null) {
			bucket = new Bucket();
			bucket.entries.add(entry);
			buckets.put(range.sheet, bucket);
		} else {
			bucket.entries.add(entry);
			bucket.sorted = true;
		}
		count++;
		return entry;
	}

	/**
	 * Collects entries on {@code arrayRange.sheet} that are contained in
	 * {@code arrayRange} or lie inside {@code srcRange} with fewer rows.
	 * Overlapping entries that cross an edge of {@code arrayRange} are instead
	 * expanded by {@code delta} rows, and their linked template is expanded
	 * too unless it is in {@code dirty}.
	 *
	 * @return the collected entries, or null if nothing is indexed for the sheet.
	 */
	public final ArrayList<IndexEntry> collectLinked(CellRange srcRange, CellRange arrayRange, int delta, HashSet<Template> dirty) {
		if (count == 0) return null;
		var bucket = buckets.get(arrayRange.sheet);
		if (bucket == null || bucket.entries.isEmpty()) return null;
		var matched = new ArrayList<IndexEntry>(bucket.entries.size());
		for (var entry : bucket.entries) {
			var candidate = entry.range;
			if (candidate.contains(arrayRange)) {
				matched.add(entry);
				continue;
			}
			if (candidate.endRow < srcRange.startRow || !candidate.overlaps(srcRange)) continue;
			if (candidate.getRowCount() >= arrayRange.getRowCount()
					&& ((candidate.endRow >= arrayRange.startRow && candidate.startRow <= arrayRange.startRow)
					|| (candidate.startRow <= arrayRange.endRow && candidate.endRow >= arrayRange.endRow))) {
				candidate.expandBy(delta, 0);
				entry.refreshText();
				if (entry.link != null && !dirty.contains(entry.link)) entry.link.expand(arrayRange, delta);
				continue;
			}
			if (candidate.startRow >= srcRange.startRow && candidate.endRow <= srcRange.endRow && candidate.getRowCount() < srcRange.getRowCount()) matched.add(entry);
		}
		return matched;
	}

	/** Links the template to the entry of its owner that starts at the template's cell. */
	public final void locateCursor(Template template) {
		if (count == 0) return;
		var bucket = buckets.get(template.owner);
		if (bucket == null || bucket.entries.isEmpty()) return;
		var sz = template.getSize();
		if (sz == null) return;
		var owner = template.owner;
		var col = sz.column;
		var rowKey = sz.row;
		var entries = bucket.entries;
		int position = 0;
		if (bucket.sorted) {
			bucket.entries.sort(ORDER);
			if (bucket.entries.size() > 0) {
				bucket.minKey = bucket.entries.get(0).range.startRow;
				bucket.maxKey = bucket.entries.get(bucket.entries.size() - 1).range.startRow;
				bucket.lastKey = Integer.MAX_VALUE;
			}
			bucket.sorted = false;
		}
		if (rowKey < bucket.minKey || rowKey > bucket.maxKey) {
			position = bucket.entries.size();
		} else if (bucket.lastKey == rowKey) {
			position = bucket.lastIndex;
		} else {
			if (bucket.lastKey < rowKey) position = bucket.lastIndex;
			var found = false;
			while (!found && position < bucket.entries.size()) {
				var parketTop = bucket.entries.get(position).range.startRow;
				if (parketTop == rowKey) {
					bucket.lastIndex = position;
					bucket.lastKey = rowKey;
					found = true;
				} else if (parketTop > rowKey) {
					found = true;
				} else {
					position++;
				}
			}
		}
		for (var i = position; i < entries.size(); i++) {
			var ie = entries.get(i);
			var r = ie.range;
			if (r.startRow == rowKey && ie.owner == owner && r.startColumn == col) {
				ie.link = template;
				return;
			}
			if (r.startRow > rowKey) break;
		}
	}

	/** Entries of the owner whose range contains the query range. */
	public final ArrayList<IndexEntry> findMatches(CellRange query, ArchiveEntry filterOwner) {
		if (count == 0) return EMPTY;
		var bucket = buckets.get(query.sheet);
		if (bucket == null || bucket.entries.isEmpty()) return EMPTY;
		var out = new ArrayList<IndexEntry>(4);
		for (var ie : bucket.entries) {
			if (ie.owner == filterOwner && ie.range.contains(query)) out.add(ie);
		}
		return out;
	}

	/** Entries of the owner whose range overlaps the query range. */
	public final ArrayList<IndexEntry> collectMatches(CellRange query, ArchiveEntry filterOwner) {
		if (count == 0) return EMPTY;
		var bucket = buckets.get(query.sheet);
		if (bucket == null || bucket.entries.isEmpty()) return EMPTY;
		var out = new ArrayList<IndexEntry>(4);
		for (var ie : bucket.entries) {
			if (ie.owner == filterOwner && ie.range.overlaps(query)) out.add(ie);
		}
		return out;
	}

	/** First entry of the owner whose range is contained in the query range. */
	public final IndexEntry findEntry(CellRange query, ArchiveEntry filterOwner) {
		var bucket = buckets.get(query.sheet);
		if (bucket == null) return null;
		for (var ie : bucket.entries) {
			if (ie.owner == filterOwner && query.contains(ie.range)) return ie;
		}
		return null;
	}

	private static final String message;

	static {
		char[] cipher = "".toCharArray();
		for (int i = 0; i < cipher.length; i++) {
			int key;
			switch (i % 7) {
				case 0: key = 87; break;
				case 1: key = 24; break;
				case 2: key = 5; break;
				case 3: key = 75; break;
				case 4: key = 48; break;
				case 5: key = 17; break;
				default: key = 96; break;
			}
			cipher[i] = (char) (cipher[i] ^ key);
		}
		message = new String(cipher).intern();
	}
}
