/*
 * Keeps items in a key map and a list, re-sorting the list with the given comparator only after a
 * put.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

final class NamedRegistry<T>
{
  public final HashMap<String, T> byName = new HashMap<>();
  public final ArrayList<T> items = new ArrayList<>();
  private final Comparator<T> comparator;
  private boolean dirty;

  public NamedRegistry(Comparator<T> comparator)
  {
    this.comparator = comparator;
  }

  public final T get(String key)
  {
    return this.byName.get(key);
  }

  public final void put(String key, T value)
  {
    // A repeated key adds a second list entry while the map keeps only the newest value.
    this.dirty = true;
    this.items.add(value);
    this.byName.put(key, value);
  }

  public final void remove(String key)
  {
    T item;
    if ((item = get(key)) != null) {
      this.items.remove(item);
      this.byName.remove(key);
    }
  }

  public final ArrayList<T> sortedItems()
  {
    // Removal needs no re-sort, since deleting keeps the remaining order.
    if (this.dirty) {
      Collections.sort(this.items, this.comparator);
      this.dirty = false;
    }
    return this.items;
  }
}
