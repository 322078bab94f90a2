/*
 * Keeps one shared instance, set by its constructor during static initialization, holding a
 * string-keyed map of CacheRefBuilder values.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class TemplateRegistry {
    public static TemplateRegistry MODULE$;
    final HashMap<String, CacheRefBuilder> cache;

    static {
        new TemplateRegistry();
    }

    private TemplateRegistry() {
        MODULE$ = this;
        cache = new HashMap<>(0);
    }
}
