/*
 * Keeps positioned nodes in an array window from head to tail, ordered by a caller-supplied
 * comparator, with a side index of nodes per tag name. Callers add nodes with insertSorted, read
 * and consume them through current, peekAhead, advance and the remove methods, and fill the index
 * with addToIndex. Each insert stamps a running sequence number, and an insert before existing
 * nodes sets dirty. On the next nextIndexOf call the buffer is renumbered and the index lists are
 * re-sorted before the answer is computed. nextIndexOf also caches the last list and position, and
 * keeps offsets per list position, to avoid full scans.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
final class NodeBuffer<T extends Positioned> {
  private static final int[] EMPTY_INTS = new int[] {};
  private static final String[] EMPTY_STRINGS = new String[] {};
  /**
   * Live nodes occupy items[head, tail); slots before head are already consumed and are reused
   * only after a compaction.
   */
  public T[] items;
  public int head = 0;
  public int tail = 0;
  /**
   * Per tag name, nodes in the order addToIndex received them; nextIndexOf may reorder them by
   * sequence, and it drops a list once every entry in it is removed.
   */
  private final HashMap<String, ArrayList<T>> namesIndex = new HashMap<>();
  public String[] tagNames = EMPTY_STRINGS;
  /**
   * Absolute slot of the latest mid-buffer insert, used as a binary search hint; any shifting
   * removal resets it to -1 because positions have moved.
   */
  public int lastInsert = -1;
  private int initialCapacity = 4;
  /**
   * Set when a node goes in before existing ones, so sequence numbers no longer follow array
   * order.
   */
  private boolean dirty;
  private int nextSeq;
  /**
   * Per list position, the last found distance of the following node from head minus the caller's
   * offset; -1 means unknown.
   */
  private int[] offsets = EMPTY_INTS;
  /**
   * lastName, lastIndex and lastList remember the previous nextIndexOf lookup, so walking one list
   * entry by entry skips the hash lookup and indexOf.
   */
  private String lastName = null;
  private int lastIndex = 0;
  private ArrayList<T> lastList = null;

  public NodeBuffer(final Class<T> clazz) {
    items = (T[]) Array.newInstance(clazz, 16);
  }

  /**
   * Gathers the distinct tag names of all live nodes in first-seen order; when there are none, the
   * earlier tagNames stay, and initialCapacity becomes the current tail for index lists created
   * later.
   */
  public final void collectTagNames() {
    final Set<String> tagNames = new LinkedHashSet<>();
    for (int i = head; i < tail; i++) {
      final T curElem = items[i];
      for (final String tn : curElem.tag().names) tagNames.add(tn);
    }
    if (!tagNames.isEmpty()) this.tagNames = tagNames.toArray(EMPTY_STRINGS);
    this.initialCapacity = tail;
  }

  public final T current() {
    return items[head];
  }

  public final boolean isEmpty() {
    return head == tail;
  }

  /**
   * Returns null rather than failing when the offset reaches tail or beyond.
   */
  public final T peekAhead(final int offset) {
    return head + offset < tail ? items[head + offset] : null;
  }

  public final void advance() {
    head++;
    // Once more than 16384 slots are consumed, the live range moves to slot 0 so the consumed
    // prefix stops growing.
    if (head > 16360 + 24) {
      System.arraycopy(items, head, items, 0, tail - head);
      tail -= head;
      head = 0;
    }
  }

  /**
   * offset counts from head; offset 0 only advances head, while other offsets close the gap by
   * shifting later nodes left.
   */
  public final T removeAt(final int offset) {
    final T node = items[head + offset];
    if (offset != 0) {
      if (offset != tail) {
        System.arraycopy(items, head + offset + 1, items, head + offset, tail - head - offset - 1);
      }
      tail--;
      lastInsert = -1;
    } else {
      advance();
    }
    return node;
  }

  public final void remove(final T node) {
    // Compacts the live range to slot 0 first, so the search below runs over absolute slots 0 to
    // tail.
    if (head != 0) System.arraycopy(items, head, items, 0, tail - head);
    tail -= head;
    head = 0;
    for (int i = 0; i < tail; i++) {
      if (items[i] == node) {
        if (i == 0) {
          head++;
        } else {
          tail--;
          if (i != tail) System.arraycopy(items, i + 1, items, i, tail - i);
          lastInsert = -1;
        }
        // Setting i to tail ends the loop, so only the first identical entry is removed.
        i = tail;
      }
    }
  }

  public final void insertSorted(final T node, final NodeComparator<T> comparator) {
    // The array is full: compact it if more than 8192 slots are consumed, otherwise double it.
    if (tail == items.length) {
      if (head > 8192) {
        System.arraycopy(items, head, items, 0, tail - head);
        tail -= head;
        head = 0;
      } else {
        items = Arrays.copyOf(items, tail * 2);
      }
    }

    // Sequence follows insertion order rather than position; the renumbering in nextIndexOf brings
    // it back in line with slots.
    node.setSequence(nextSeq++);
    if (head == tail) {
      items[tail++] = node;
    } else if (!comparator.isBefore(items[tail - 1])) {
      items[tail++] = node;
    } else {
      // binary search for the insert position, narrowed by the previous insert position when possible
      int index, left = head, right = tail - 1;
      // When the previous insert point lies inside the range, the answers at it and its neighbour
      // narrow left and right before the loop.
      if (lastInsert >= left && lastInsert < right) {
        if (comparator.isBefore(items[lastInsert + 1])) {
          right = Math.min(right, lastInsert + 1);
        }
        if (!comparator.isBefore(items[lastInsert])) {
          left = Math.max(left, lastInsert + 1);
        }
        index = lastInsert + 1;
      } else {
        index = left + (right - left) / 2;
      }
      // Finds the first slot whose item makes isBefore answer true, assuming answers run false
      // then true. With head 0, tail 5 and true only at slots 3 and 4: left 0, right 4, index 2
      // gives false so left becomes 3; index 3 gives true so right becomes 3; the node goes into
      // slot 3 and old slots 3 and 4 shift to 4 and 5.
      while (left < right) {
        if (comparator.isBefore(items[index])) {
          right = index;
        } else {
          left = index + 1;
        }
        index = left + (right - left) / 2;
      }
      System.arraycopy(items, left, items, left + 1, tail - left);
      items[left] = node;
      lastInsert = left;
      dirty = true;
      tail++;
    }
  }

  public final int size2() {
    return tail - head;
  }

  public final List<T> asList() {
    return Arrays.asList(items).subList(head, tail);
  }

  public final void addToIndex(final String tagName, final T node) {
    ArrayList<T> list = namesIndex.get(tagName);
    if (list == null) {
      list = new ArrayList<>(initialCapacity);
      namesIndex.put(tagName, list);
    }
    list.add(node);
  }

  /**
   * Returns the position, relative to head, of the next non-removed node after node in the index
   * list for name, or -1 when there is none or it is no longer in the buffer.
   */
  public final int nextIndexOf(final String name, final int offset, final T node) {
    final ArrayList<T> list = name.equals(lastName) ? lastList : namesIndex.get(name);
    if (list == null) return -1;

    if (dirty) {
      nextSeq = tail;
      dirty = false;

      if (head < tail) {
        // renumber the sequence and re-sort every index list that got out of order
        final int baseSeq = items[head].sequence();
        nextSeq = tail + baseSeq;
        // Every slot from 0, not only from head, gets baseSeq plus its index: with head 2 and
        // items[2] numbered 10, slots 0 to 4 get 10 to 14.
        for (int i = 0; i < tail; i++) items[i].setSequence(baseSeq + i);
        for (final ArrayList<T> subList : namesIndex.values()) {
          // Pairwise check over non-removed entries; the swap pass below runs only when some pair
          // is out of order.
          boolean sorted = subList.size() > 0;
          for (int i = 0, j = 1; j < subList.size() && sorted; ) {
            final T nodeL2 = subList.get(i), nodeR2 = subList.get(j);
            if (nodeL2.isRemoved()) {
              if (++i == j) ++j;
            } else if (nodeR2.isRemoved()) {
              ++j;
            } else {
              sorted = nodeL2.sequence() <= nodeR2.sequence();
              ++i;
              ++j;
            }
          }
          if (!sorted) {
            // Each non-removed entry is swapped with any later non-removed entry of lower
            // sequence, leaving non-removed entries in ascending sequence.
            for (int indexL2 = 0; indexL2 < subList.size() - 1; indexL2++) {
              T nodeL2 = subList.get(indexL2);
              if (nodeL2.isRemoved()) continue;
              for (int indexR2 = indexL2 + 1; indexR2 < subList.size(); indexR2++) {
                final T nodeR2 = subList.get(indexR2);
                if (nodeR2.isRemoved()) continue;
                if (nodeL2.sequence() > nodeR2.sequence()) {
                  subList.set(indexL2, nodeR2);
                  subList.set(indexR2, nodeL2);
                  nodeL2 = nodeR2;
                }
              }
            }
          }
        }
      }
    }

    // Uses the cached position when it still holds node, as it does when a caller walks a list
    // entry by entry.
    int index = this.lastIndex < list.size() && list.get(this.lastIndex) == node ? this.lastIndex : list.indexOf(node);
    if (index == -1) {
      lastIndex = 0;
      return -1;
    }

    // node is last in its list; if it and every entry before it are removed, the whole list leaves
    // the index.
    if (index == list.size() - 1) {
      boolean allRemoved = node.isRemoved();
      for (int i = list.size() - 2; allRemoved && i >= 0; i--) {
        allRemoved = list.get(i).isRemoved();
      }
      if (allRemoved) {
        namesIndex.remove(name);
        lastList = null;
        lastName = null;
      }
      lastIndex = 0;
      return -1;
    }

    lastIndex = index + 1;
    lastName = name;
    lastList = list;

    // Grows the table to one slot per list position that can have a successor, with new slots
    // marked unknown.
    if (offsets.length < list.size() - 1) {
      final int oldLen = offsets.length;
      offsets = Arrays.copyOf(offsets, list.size() - 1);
      for (int i = oldLen; i < offsets.length; i++) offsets[i] = -1;
    }

    T nextNode = list.get(index + 1);
    // Removed successors are skipped; reaching the list end this way gives -1.
    while (nextNode.isRemoved()) {
      index++;
      if (index + 1 == list.size()) return -1;
      nextNode = list.get(index + 1);
    }

    // try the cached offset from the previous lookup before scanning the whole buffer
    final int lastOffset = offsets[index];
    if (lastOffset >= 0) {
      final int currentOffset = lastOffset + offset + head;
      if (currentOffset > index && currentOffset - index < tail && nextNode == items[currentOffset - index - 1]) {
        offsets[index] = lastOffset - index - 1;
        return currentOffset - index - 1 - head;
      } else if (currentOffset > head && currentOffset <= tail && nextNode == items[currentOffset - 1]) {
        return currentOffset - head - 1;
      } else if (currentOffset >= head && currentOffset < tail && nextNode == items[currentOffset]) {
        return currentOffset - head;
      }
    }

    // Scan example: head 2, offset 1 and the next node at slot 7 store 7 - 2 - 1 = 4 and return 5;
    // a repeat call with the same head and offset predicts slot 4 + 1 + 2 = 7.
    for (int i = head; i < tail; i++) {
      if (nextNode == items[i]) {
        offsets[index] = i - head - offset;
        return i - head;
      }
    }
    return -1;
  }
}
