/*
 * Carries the result of collecting a collection value: the buffered items and their common element
 * type. It also holds an iterator over elements not yet read and whether every non-null item is a
 * String-keyed map.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Iterator;

final class ValueGroup {
    public final ArrayList<Object> items;
    public final Class<?> elementType;
    /**
     * Null when the source was read completely; otherwise the collectors set it only while more
     * elements remain.
     */
    public final Iterator<?> pending;
    public final boolean stringKeyedMaps;

    ValueGroup(Class<?> type, ArrayList<Object> items, Iterator<?> pending, boolean stringKeyedMaps) {
        this.elementType = type;
        this.items = items;
        this.pending = pending;
        this.stringKeyedMaps = stringKeyedMaps;
    }
}
