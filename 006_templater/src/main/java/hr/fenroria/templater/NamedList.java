/*
 * Keeps items both by name and in insertion order, and sorts the list with the comparator only
 * when getSorted is called after a put.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

final class NamedList<T> {

  public final HashMap<String, T> byName = new HashMap<>();
  public final ArrayList<T> items = new ArrayList<>();

  private final Comparator<T> comparator;

  public NamedList(final Comparator<T> comparator) {
    this.comparator = comparator;
  }

  public final T get(final String name) {
    return byName.get(name);
  }

  public final void put(final String name, final T item) {
    // Marks the list unsorted. Putting an existing name adds a second list item, while the map
    // keeps only the newest one.
    dirty = true;
    items.add(item);
    byName.put(name, item);
  }

  public final void remove(final String name) {
    final T item = get(name);
    if (item != null) {
      items.remove(item);
      byName.remove(name);
    }

  }

  private boolean dirty;

  public final ArrayList<T> getSorted() {
    if (dirty) {
      Collections.sort(items, comparator);
      dirty = false;
    }
    // Returns the live list, not a copy.
    return items;
  }

}
