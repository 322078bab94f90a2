/*
 * Interns name/namespace pairs in a two-level static cache, keyed by namespace and then by local
 * name, so each pair maps to one shared instance. A lookup never changes a map that is already
 * published. On a miss, the inner and outer maps are copied, the entry is added, and the new outer
 * map replaces the cache field.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class QualifiedName {

    public final String name;
    public final String namespace;

    private static HashMap<String, HashMap<String, QualifiedName>> cache = new HashMap<>();

    private QualifiedName(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    /**
     * Uses the empty string as the namespace.
     */
    public static QualifiedName of(String name) {
        return of(name, "");
    }

    public static QualifiedName of(String name, String namespace) {
        // Records whether a new outer map must be published at the end.
        boolean cloned = false;
        HashMap<String, QualifiedName> names = cache.get(namespace);
        // An unknown namespace starts with an empty inner map. That map cannot hold the name, so
        // the miss branch below always runs for it too.
        if (names == null) {
            names = new HashMap<>();
            cloned = true;
        }
        QualifiedName qn = names.get(name);
        if (qn == null) {
            cloned = true;
            // The copy keeps the inner map that was reachable through the old cache unchanged.
            names = new HashMap<>(names);
            qn = new QualifiedName(name, namespace);
            names.put(name, qn);
        }
        if (cloned) {
            HashMap<String, HashMap<String, QualifiedName>> updated = new HashMap<>(cache);
            updated.put(namespace, names);
            cache = updated;
        }
        return qn;
    }

    @Override
    public final int hashCode() {
        // Hashes only the local name. Equal names in different namespaces share a hash, and equals
        // tells them apart.
        return name.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof QualifiedName) {
            QualifiedName otherName = (QualifiedName)other;
            if (!otherName.name.equals(name)) return false;
            if (!otherName.namespace.equals(namespace)) return false;
            return true;
        }
        return false;
    }

}
