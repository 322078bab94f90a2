package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import scala.Predef$;

/**
 * Array-backed queue whose live items sit in items[head, end); positions passed to peekAt and
 * removeAt are relative to head, and insertSorted keeps the live range ordered by the supplied
 * predicate.
 */
final class IndexedQueue<T extends Node2> {
    /**
     * All objects in this queue from index range
     * [head, end>
     */
    public T[] items;

    /**
     * Inclusive index of the first element in queue
     */
    public int head;

    /**
     * Exclusive index of the last element in queue
     */
    public int end;

    /**
     * Map used to group nodes by key
     */
    public final HashMap<String, ArrayList<T>> groups;

    public String[] names;

    /**
     * Index of last insert
     */
    public int lastIndex;

    private int initialCapacity;

    public int marker;

    /**
     * Predicate used to find the insert position of a new node
     */
    public static interface Predicate<T extends Node2> {
        boolean accept(T node);
    }

    public IndexedQueue(final Class<T> clazz) {
        // A reflective array of the real element type is needed so that toArray and the unchecked
        // casts hand back a genuine T[]; capacity starts at 16 and doubles when end reaches it.
        this.items = (T[]) Array.newInstance(clazz, 16);
        this.head = 0;
        this.end = 0;
        this.groups = new HashMap<String, ArrayList<T>>();
        this.names = TextUtil.INSTANCE.emptyNames;
        this.lastIndex = -1;
        this.initialCapacity = 4;
        this.marker = -1;
    }

    /**
     * Gathers the distinct names of all live items in first-seen order; an empty result leaves the
     * previous names array untouched.
     */
    public final void collectNames() {
        LinkedHashSet<String> namesLinkedHashSet = new LinkedHashSet<String>();
        for (int i = head; i < end; i++) {
            String[] itemNames = items[i].info().names;
            for (int j = 0; j < itemNames.length; j++) {
                namesLinkedHashSet.add(itemNames[j]);
            }
        }
        if (!namesLinkedHashSet.isEmpty()) {
            // Some names detected
            this.names = namesLinkedHashSet.toArray(TextUtil.INSTANCE.emptyNames);
        }
        // Initialize initialCapacity for new collections based on observed real data
        initialCapacity = end;
    }

    /**
     * Get first item in the queue
     *
     * @return first item
     */
    public final T peek() {
        // No emptiness check: on an empty queue this returns whatever stale slot head points at,
        // or throws if head equals the array length.
        return items[head];
    }

    /**
     * Test whether queue is empty
     *
     * @return True if there are no items in queue
     */
    public final boolean isEmpty() {
        return head == end;
    }

    public final T peekAt(final int pos) {
        return items[head + pos];
    }

    /**
     * Remove first item from queue and advance head pointer
     */
    public final void advance() {
        head++;
    }

    /**
     * Remove item from queue.
     *
     * @param pos Remove node at given position
     */
    public final void removeAt(final int pos) {
        // Position 0 only moves head, so the lastIndex hint stays valid because absolute indices
        // of the other items do not change.
        if (pos == 0) {
            // Fast-track
            head++;
        } else {
            // Move items below head
            if (head != 0)
                System.arraycopy(items, head, items, 0, pos);
            // Converts end to the new zero-based count excluding the removed item; e.g. head 3,
            // end 10, pos 2 gives end 6.
            end -= 1 + head;
            if (pos != end) {
                System.arraycopy(items, pos + head + 1, items, pos, end - pos);
            }
            head = 0;
            // Reset index to prevent hinting on changed inbound array
            lastIndex = -1;
        }
    }

    /**
     * Remove item from queue
     */
    public final void remove(final T node) {
        // Move all items below head
        if (head != 0)
            System.arraycopy(items, head, items, 0, end - head);
        end -= head;
        head = 0;
        // Clear items if necessary
        for (int i = 0; i < end; i++) {
            // Identity comparison; only the first occurrence is removed.
            if (items[i] == node) {
                if (i == 0) {
                    head++;
                } else {
                    end--;
                    if (i != end) {
                        System.arraycopy(items, i + 1, items, i, end - i);
                    }
                    // Reset index to prevent hinting on changed inbound array
                    lastIndex = -1;
                }
                // Setting i to end ends the loop without a break; when i is 0 head has just become
                // 1 so end is still correct.
                i = end;// Break from loop
            }
        }
    }

    /**
     * Enqueue new item
     *
     * @param node Node to add to queue
     */
    public final void insertSorted(final T node, final Predicate<T> prio) {
        // Check capacity
        if (end == items.length)
            items = Arrays.copyOf(items, items.length << 1);
        // Test whether simple insert is possible
        int newIndex;
        // Appends at the tail when the queue is empty or the last item does not
        // satisfy the predicate; the hint is left unchanged in that case.
        if (head >= end || !prio.accept(items[end - 1])) {
            items[end] = node;
        } else {
            // Initiate search
            int lo = head;
            int hi = end - 1;
            int p;
            // The hint is only trusted inside [head, end-1); the predicate is assumed monotone
            // (false then true) over the live range for the narrowing to be correct.
            if (lastIndex >= lo && lastIndex < hi) {
                // Hint position can be safely used to narrow search range
                hi = prio.accept(items[lastIndex + 1]) ? lastIndex + 1 : hi;
                lo = prio.accept(items[lastIndex]) ? lo : lastIndex + 1;
                // First probe right after the hint
                p = lastIndex + 1;
            } else {
                // Plain binary search for the first item accepted by the predicate within [lo,
                // hi); hi starts at end-1 since the last item is known to accept.
                p = lo + (hi - lo) / 2;
            }
            // Binary search
            while (lo < hi) {
                if (prio.accept(items[p]))
                    hi = p;
                else
                    lo = p + 1;
                p = lo + (hi - lo) / 2;
            }
            // Insert item
            System.arraycopy(items, lo, items, lo + 1, end - lo);
            items[lo] = node;
            newIndex = lo;
            // Set last index hint
            lastIndex = newIndex;
        }
        end++;
    }

    /**
     * Returns the size of queue
     */
    public final int size() {
        return end - head;
    }

    public final T[] toArray() {
        // Returns a copy of the live range only, not the backing array.
        return (T[]) Predef$.MODULE$.refArrayOps(items).slice(head, end);
    }

    public final void addToGroup(final String idx, final T stateNode) {
        ArrayList<T> queueItems = groups.get(idx);
        if (queueItems == null) {
            // Sized from the count recorded by collectNames, or 4 before it has run.
            queueItems = new ArrayList<T>(initialCapacity);
            groups.put(idx, queueItems);
        }
        queueItems.add(stateNode);
    }
}
