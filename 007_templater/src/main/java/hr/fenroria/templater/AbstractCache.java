/*
 * Declares a keyed cache that also meets the buffer contract, with lookups by key plus three int
 * arguments, positional access to keys, values and entries, iteration callbacks, and updates,
 * copies and filters that each return a cache.
 */
package hr.fenroria.templater;

abstract class AbstractCache<K, V> extends AbstractBuffer<AbstractCache<K, V>> {
    public abstract V get(K key, int i, int j, int n);

    public abstract OptionalValue<V> getView(K key, int i, int j, int n);

    public abstract <V1> V1 getWith(K key, int i, int j, int n, ResultFunction<V1> function);

    public abstract boolean contains(K key, int i, int j, int n);

    /**
     * The new value may have another type, so the returned cache is typed by V1 instead of V.
     */
    public abstract <V1> AbstractCache<K, V1> withValue(K key, V1 value, int i, int j, int n, boolean flag);

    public abstract <V1> AbstractCache<K, V1> mapValues(K key, int i, int j, int n);

    public abstract K keyAt(int i);

    public abstract V valueAt(int i);

    public abstract EntryNodePair<K, V> entryAt(int i);

    public abstract int count();

    public abstract <U> void forEachEntry(UnaryFunction<EntryNodePair<K, V>, U> function);

    public abstract <U> void forEachPair(BinaryFunction<K, V, U> function);

    public abstract void forEachWith(TernaryFunction<K, V, Object, UnitValue> function);

    public abstract AbstractCache<K, V> copy();

    public abstract AbstractCache<K, V> filter(UnaryFunction<EntryNodePair<K, V>, Object> function, boolean flag);

    public AbstractCache() {
    }
}
