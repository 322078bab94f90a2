/*
 * Interns element names per namespace, so each pair of name and namespace maps to one shared
 * InternedKey instance. The pool is a map of maps that is copied on write: a new key goes into a
 * copy of its namespace map, and that map is placed into a copy of the outer map before POOL is
 * reassigned. As a result, a map already in the pool is never modified.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class InternedKey {
    public final String name;
    public final String namespace;

    private InternedKey(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    private static HashMap<String, HashMap<String, InternedKey>> POOL = new HashMap<>();

    public static InternedKey of(String name) {
        return of(name, "");
    }

    public static InternedKey of(String name, String namespace) {
        HashMap<String, HashMap<String, InternedKey>> pool;
        HashMap<String, InternedKey> m;
        boolean change = false;

        if ((m = (pool = POOL).get(namespace)) == null) {
            m = new HashMap<>();
            change = true;
        }

        InternedKey key;
        if ((key = m.get(name)) == null) {
            change = true;

            m = new HashMap<>(m);

            key = new InternedKey(name, namespace);
            m.put(name, key);
        }

        if (change) {
            pool = new HashMap<>(pool);
            pool.put(namespace, m);
            POOL = pool;
        }

        return key;
    }

    @Override
    public int hashCode() {
        // Hashing on the name alone stays consistent with equals, which also compares the
        // namespace.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;

        if (o instanceof InternedKey) {
            InternedKey other = (InternedKey)o;
            return other.name.equals(name) && other.namespace.equals(namespace);
        }

        return false;
    }
}
