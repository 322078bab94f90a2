/*
 * Keeps the cursors of one tag in an array window from head to tail, ordered by a predicate the
 * caller supplies. It also keeps per-name lists of the same cursors, used to step to the next
 * cursor that shares a name. Taking from the front only moves head, and the window is compacted or
 * the array doubled when needed. insertSorted numbers each cursor through Cursor.advance and marks
 * the queue dirty when it inserts anywhere but the end. findNext then renumbers the cursors and
 * restores index order in the name lists before it searches.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Queue of cursors for a single tag, with the cursors also grouped by name.
 */
@SuppressWarnings("unused")
final class TagQueue<T extends Cursor> {

  /**
   * Live cursors sit from items[head] to items[tail - 1]; slots before head are left over from
   * advance.
   */
  public T[] items;
  public int head = 0;
  public int tail = 0;
  private final HashMap<String, ArrayList<T>> itemsByName = new HashMap<>();
  public String[] names = EMPTY_STRINGS;
  /**
   * Slot of the last middle insertion, used to narrow the next binary search; -1 means there is no
   * hint.
   */
  public int lastIndex = -1;
  private int initialCapacity = 4;
  private boolean dirty;
  private int nextSeq;
  /**
   * Remembered offsets per position in a name list, shared by all names; -1 means none.
   */
  private int[] hints = EMPTY_INTS;
  private String lastName = null;
  /**
   * Position of the last returned cursor in lastList. The findNext parameter of the same name
   * shadows this field.
   */
  private int cursor = 0;
  private ArrayList<T> lastList = null;

  @SuppressWarnings("unchecked")
  public TagQueue(Class<T> type) {
    this.items = (T[]) Array.newInstance(type, 16);
  }

  /**
   * Collects the distinct arguments of every live cursor's current tag, in first-seen order. If
   * there are none, names keeps its previous value.
   */
  public final void refreshNames() {
    LinkedHashSet<String> hs = new LinkedHashSet<>();
    for (int i = this.head; i < this.tail; i++) {
      String[] args = this.items[i].current().args;
      for (int j = 0, l = args.length; j < l; j++) {
        hs.add(args[j]);
      }
    }

    if (!hs.isEmpty())
      this.names = hs.toArray(EMPTY_STRINGS);

    this.initialCapacity = this.tail;
  }

  /**
   * Callers check isEmpty first; the slot at head is returned as is.
   */
  public final T current() {
    return this.items[this.head];
  }

  public final boolean isEmpty() {
    return this.head == this.tail;
  }

  public final T peek(int offset) {
    return this.head + offset < this.tail ? this.items[this.head + offset] : null;
  }

  public final void advance() {
    this.head++;
    // Once more than 16384 slots are dead, the live window is copied to the front.
    if (this.head > 16384) {
      System.arraycopy(this.items, this.head, this.items, 0, this.tail - this.head);
      this.tail = this.tail - this.head;
      this.head = 0;
    }
  }

  /**
   * Index 0 just advances head. Any other index shifts the later cursors left and clears
   * lastIndex, because those slots have moved.
   */
  public final T removeAt(int indexToRemove) {
    int pos;
    T result = this.items[(pos = this.head + indexToRemove)];
    if (indexToRemove != 0) {
      // shift remaining items after indexToRemove to the left
      if (indexToRemove != this.tail) {
        System.arraycopy(this.items, pos + 1, this.items, pos, this.tail - pos - 1);
      }
      // truncate last item
      this.tail--;
      this.lastIndex = -1;
    } else {
      this.advance();
    }

    return result;
  }

  /**
   * First compacts the window to start at 0, then removes only the first slot holding this exact
   * object.
   */
  public final void removeItem(T element) {
    if (this.head != 0) {
      // move all to the left by this.head positions
      System.arraycopy(this.items, this.head, this.items, 0, this.tail - this.head);
    }
    this.tail = this.tail - this.head;
    this.head = 0;

    for (int indexToRemove = 0; indexToRemove < this.tail; indexToRemove++) {
      if (this.items[indexToRemove] == element) {
        if (indexToRemove == 0) {
          this.head++;
        } else {
          this.tail--;
          if (indexToRemove != this.tail) {
            System.arraycopy(this.items, indexToRemove + 1, this.items, indexToRemove, this.tail - indexToRemove);
          }
          this.lastIndex = -1;
        }

        indexToRemove = this.tail;
      }
    }
  }

  /**
   * pred must be false for a leading run of cursors and true for the rest. The item goes in front
   * of the first cursor that passes, or at the end if the last cursor fails.
   */
  public final void insertSorted(T item, ElementCheck<T> pred) {
    // A full array with more than 8192 dead slots is compacted; otherwise it doubles, for example
    // from 16 to 32.
    if (this.tail == this.items.length) {
      if (this.head > 8192) {
        System.arraycopy(this.items, this.head, this.items, 0, this.tail - this.head);
        this.tail -= this.head;
        this.head = 0;
      } else {
        items = Arrays.copyOf(this.items, this.tail << 1);
      }
    }

    int nextIndex = nextSeq++;
    item.advance(nextIndex);
    if (this.head == this.tail) {
      this.items[this.tail] = item;
    } else {
      int upper = this.tail - 1;
      if (!pred.check(this.items[upper])) {
        this.items[this.tail] = item;
      } else {
        int lower = this.head;
        int midIndex;
        if (this.lastIndex >= lower && this.lastIndex < upper) {
          if (pred.check(this.items[this.lastIndex + 1])) {
            upper = this.lastIndex + 1;
          }
          if (!pred.check(this.items[this.lastIndex])) {
            lower = this.lastIndex + 1;
          }
          midIndex = this.lastIndex + 1;
        } else {
          midIndex = lower + (upper - lower) / 2;
        }

        // With head 0, tail 4 and pred true only for slots 2 and 3: mid 1 fails, so lower becomes
        // 2. Mid 2 passes, so upper becomes 2, and the item lands in slot 2.
        while (lower < upper) {
          if (pred.check(this.items[midIndex])) {
            upper = midIndex;
          } else {
            lower = midIndex + 1;
          }

          midIndex = lower + (upper - lower) / 2;
        }

        System.arraycopy(this.items, lower, this.items, lower + 1, this.tail - lower);
        this.items[lower] = item;
        this.lastIndex = lower;
        // A middle insert leaves sequence numbers out of array order; findNext repairs this
        // lazily.
        this.dirty = true;
      }
    }

    this.tail++;
  }

  public final int size2() {
    return this.tail - this.head;
  }

  public final List<T> asList() {
    return Arrays.asList(items).subList(this.head, tail);
  }

  public final void addToName(String name, T cursor) {
    ArrayList<T> arr;
    if ((arr = this.itemsByName.get(name)) == null) {
      arr = new ArrayList<>(initialCapacity);
      this.itemsByName.put(name, arr);
    }
    arr.add(cursor);
  }

  /**
   * Returns the position, counted from head, of the next cursor after the given one in name's
   * list, skipping cursors whose isReady() is true. Returns -1 when the cursor is not listed or
   * nothing follows it. Reaching the end of a list whose cursors are all ready drops that list.
   */
  public final int findNext(String name, int heuristicStart, T cursor) {
    ArrayList<T> arr;
    if ((arr = name.equals(lastName) ? lastList : this.itemsByName.get(name)) == null) {
      return -1;
    }
    if (this.dirty) {
      // renumber the cursors and restore the ordering of the named lists
      this.nextSeq = this.tail;
      this.dirty = false;
      if (this.head < this.tail) {
        // Slots from 0 to tail are renumbered relative to the head cursor's current index.
        int offset = this.items[this.head].index();
        this.nextSeq = this.tail + offset;
        for (int i = 0; i < this.tail; i++) {
          items[i].advance(i + offset);
        }

        for (ArrayList<T> c : this.itemsByName.values()) {
          // Checks whether the unready cursors are already in index order, stepping over ready
          // ones.
          boolean ordered = c.size() > 0;
          int prev = 0;
          int current = 1;
          while (current < c.size() && ordered) {
            T cp = c.get(prev);
            T cc = c.get(current);
            if (cp.isReady()) {
              if (++prev == current)
                current++;
            } else if (cc.isReady()) {
              current++;
            } else {
              ordered = cp.index() <= cc.index();
              prev++;
              current++;
            }
          }
          // The swap sort touches only unready cursors, so ready ones keep their slots.
          if (!ordered) {
            for (int i = 0; i < c.size() - 1; i++) {
              T cur;
              if (!(cur = c.get(i)).isReady()) {
                for (int j = i + 1; j < c.size(); j++) {
                  T itm;
                  if (!(itm = c.get(j)).isReady() && cur.index() > itm.index()) {
                    c.set(i, itm);
                    c.set(j, cur);
                    cur = itm;
                  }
                }
              }
            }
          }
        }
      }
    }

    // The slot after the previous answer is tried first, with a linear indexOf as fallback.
    int index = this.cursor < arr.size() && arr.get(this.cursor) == cursor ? this.cursor : arr.indexOf(cursor);
    if (index == -1) {
      this.cursor = 0;
      return -1;
    } else if (index == arr.size() - 1) {
      boolean last = cursor.isReady();
      for (int i = arr.size() - 2; last && i >= 0; i--) {
        last = arr.get(i).isReady();
      }
      if (last) {
        this.itemsByName.remove(name);
        this.lastList = null;
        this.lastName = null;
      }
      this.cursor = 0;
      return -1;
    } else {
      cursor = arr.get(index + 1);
      this.cursor = index + 1;
      this.lastName = name;
      this.lastList = arr;

      if (this.hints.length < arr.size() - 1) {
        int oldLen = this.hints.length;
        this.hints = Arrays.copyOf(this.hints, arr.size() - 1);
        for (int i = oldLen; i < this.hints.length; i++) {
          this.hints[i] = -1;
        }
      }

      while (cursor.isReady()) {
        index++;
        if (index + 1 == arr.size())
          return -1;

        cursor = arr.get(index + 1);
      }

      // A stored hint is checked at three nearby slots before the whole window is scanned.
      int hint = this.hints[index];
      if (hint >= 0) {
        int absHint = hint + heuristicStart + this.head;
        if (absHint > index &&
          absHint - index < this.tail &&
          cursor == this.items[absHint - index - 1]) {
          this.hints[index] = hint - index - 1;
          return absHint - index - 1 - this.head;
        }
        if (absHint > this.head &&
          absHint <= this.tail &&
          cursor == this.items[absHint - 1]) {
          return absHint - this.head - 1;
        }
        if (absHint >= this.head && absHint < this.tail &&
          cursor == this.items[absHint]) {
          return absHint - this.head;
        }
      }

      for (int i = this.head; i < this.tail; i++) {
        if (cursor == this.items[i]) {
          // The hint is the offset from head minus heuristicStart. With head 2, heuristicStart 1
          // and a match at slot 5, the hint becomes 2 and the result is 3.
          hint = i - this.head - heuristicStart;
          this.hints[index] = hint;
          return this.hints[index] + heuristicStart;
        }
      }

      return -1;
    }
  }

  private static final int[] EMPTY_INTS = new int[0];
  private static final String[] EMPTY_STRINGS = new String[0];

  public interface ElementCheck<T extends Cursor> {boolean check(T elm);}
}
