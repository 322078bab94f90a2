package hr.fenroria.templater;

import java.util.ArrayList;

/**
 * Groups binding entries for a specific sheet, maintaining a sorted list
 * for efficient range-based lookups using index-based search.
 */
final class EntryGroup {

    /** The entries on this sheet, sorted by start row */
    public final ArrayList<Binding> items = new ArrayList<>();

    /** Lower bound of the sorted item range */
    private int minKey = 0;

    /** Upper bound of the sorted item range */
    private int maxKey = Integer.MAX_VALUE;

    /** Whether the index needs re-sorting before next lookup */
    boolean dirty = true;

    /** Key of the most recently looked-up row */
    private int cachedKey = Integer.MAX_VALUE;

    /** Index position of the most recently looked-up row */
    private int cachedIndex = 0;

  public EntryGroup() {
    super();
  }

  /**
     * Finds the first index in the items list where startRow >= key.
     * Uses a linear scan with caching to avoid redundant comparisons.
     *
     * @param key the row to search for
     * @return index of first item at or after key position
     */
  public final int findIndex(int key) {
    boolean found = ImageInfo.shortCircuit;
    if (dirty) {
      items.sort(EntryIndex.ORDER);
      if (items.size() > 0) {
        minKey = items.get(0).range.startRow;
        maxKey = items.get(items.size() - 1).range.startRow;
        cachedKey = Integer.MAX_VALUE;
      }
      dirty = false;
    }
    if (key < minKey || key > maxKey) {
      return items.size();
    }
    if (cachedKey == key) {
      return cachedIndex;
    }
    int start = cachedKey < key ? cachedIndex : 0;
    for (int i = start; i < items.size(); i = (++i)) {
      int row = items.get(i).range.startRow;
      if (row >= key) {
        if (row == key) {
          cachedIndex = i;
          cachedKey = key;
        }
        return i;
      }
      if (found) break;
    }
    return items.size();
  }
}
