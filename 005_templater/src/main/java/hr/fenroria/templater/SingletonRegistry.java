/*
 * Holds a single shared instance whose map from String to TemplateField starts empty.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class SingletonRegistry {
    public static SingletonRegistry instance = new SingletonRegistry();
    final HashMap<String, TemplateField> cache = new HashMap<>(0);

    private SingletonRegistry() {
    }
}
