/*
 * Sorted, array-backed deque of cursors with a name index. Live items sit in items[head..tail), so
 * dropping the first item only moves head, while other removals first shift the live window back
 * to index 0. insertSorted keeps order with a binary search seeded by lastIndex, the slot of the
 * previous sorted insert, which shifting removals reset. collectKeys gathers the arguments of
 * every item's tag.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import scala.Function1;
import scala.Predef$;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

/**
 * Stack for template nodes. Maintains an index of the nodes by name.
 */
final class NodeStack<T extends Cursor> {

    /**
     * Keys collected from the tags of the stack items.
     */
    public String[] keys;

    /**
     * Collects keys from all items of this stack.
     */
    public final void collectKeys() {
        // LinkedHashSet is used to preserve the key order
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        for (int i = head; i < tail; i++) {
            T item = items[i];
            String[] arguments = item.getPosition().arguments;
            for (int j = 0; j < arguments.length; j++)
                keys.add(arguments[j]);
        }
        // With no arguments at all, earlier keys are kept rather than cleared.
        if (!keys.isEmpty())
            this.keys = keys.toArray(TextUtils.instance.emptyStrings);
    }

    @SuppressWarnings("unchecked")
    public NodeStack(Class<T> tcls) {
        items = (T[]) Array.newInstance(tcls, 16);
        head = 0;
        tail = 0;
        indexByName = new HashMap<String, ArrayList<T>>();
        keys = TextUtils.instance.emptyStrings;
        lastIndex = -1;
    }

    public final T first() {
        return items[head];
    }

    public final boolean isEmpty() {
        return head == tail;
    }

    public final T get(int index) {
        return items[head + index];
    }

    /**
     * The index is relative to head. Example: head 2, tail 6, removeAt(1) moves four items to
     * 0..3, sets tail to 3 and head to 0, then shifts items 2..3 down to 1..2, leaving three
     * items.
     */
    public final void removeAt(int index) {
        if (index == 0) {
            head++;
        } else {
            if (head != 0) {
                System.arraycopy(items, head, items, 0, tail - head);
            }
            tail -= 1 + head;
            head = 0;
            if (index != tail) {
                System.arraycopy(items, index + 1, items, index, tail - index);
            }
            // Shifting invalidates the saved slot, so the next insert does a plain binary search.
            lastIndex = -1;
        }
    }

    public final void remove(T item) {
        if (head != 0) {
            System.arraycopy(items, head, items, 0, tail - head);
        }
        tail -= head;
        head = 0;
        // Matches by reference and removes only the first hit; setting i to tail ends the loop.
        for (int i = 0; i < tail; i++)
            if (items[i] == item) {
                if (i == 0) {
                    head++;
                } else {
                    tail--;
                    if (i != tail) {
                        System.arraycopy(items, i + 1, items, i, tail - i);
                    }
                    lastIndex = -1;
                }
                i = tail;
            }
    }

    public final void insertSorted(T item, Function1<T, Object> cmp) {
        if (tail == items.length) {
            // Capacity doubles when tail reaches the end, even if head has freed room at the
            // front.
            items = Arrays.copyOf(items, items.length << 1);
        }
        // cmp returns true for items that belong after the new one; if the last item does not, the
        // new item is simply appended.
        if (head < tail && BoxesRunTime.unboxToBoolean(cmp.apply(items[tail - 1]))) {
            int left = head;
            int right = tail - 1;
            int mid;
            // Tries the slot after the previous insert first: if it already satisfies cmp the
            // range ends there, and if the slot before it does not, the range starts there, so
            // runs of ascending inserts resolve at once.
            if (lastIndex >= head && lastIndex < tail - 1) {
                mid = lastIndex + 1;
                if (BoxesRunTime.unboxToBoolean(cmp.apply(items[mid]))) {
                    right = mid;
                }
                if (!BoxesRunTime.unboxToBoolean(cmp.apply(items[mid - 1]))) {
                    left = mid;
                }
            } else {
                mid = left + (right - left) / 2;
            }
            // Finds the first index where cmp holds. Example: results F,F,T,T at 0..3 leave left
            // at 2, so the item goes before the first T.
            while (left < right) {
                if (BoxesRunTime.unboxToBoolean(cmp.apply(items[mid]))) {
                    right = mid;
                } else {
                    left = mid + 1;
                }
                mid = left + (right - left) / 2;
            }
            System.arraycopy(items, left, items, left + 1, tail - left);
            items[left] = item; 
            lastIndex = left;
        } else {
            items[tail] = item;
        }
        tail++;
    }

    public final int size() {
        return tail - head;
    }

    public int lastIndex;

    public int head;

    public int tail;

    public T[] items;

    public final HashMap<String, ArrayList<T>> indexByName;

    @SuppressWarnings("unchecked")
    public final T[] toArray() {
        return (T[]) Predef$.MODULE$.refArrayOps((Object[]) items).slice(head, tail);
    }

    /**
     * Maintains index for all items managed by the stack.
     * 
     * @param name The name to use for the item index.
     * @param item The item being managed.
     */
    public final void addToIndex(String name, T item) {
        // Items sharing a name collect in one list, in insertion order.
        ArrayList<T> xs = indexByName.get(name);
        if (xs == null) {
            xs = new ArrayList<T>(4);
            indexByName.put(name, xs);
        } else {
            BoxedUnit value = BoxedUnit.UNIT;
        }
        xs.add(item);
    }

}
