/*
 * Single shared holder of the "_ci:" key prefix and the context key "_ci:ctx" built from it,
 * created once when the class loads.
 */
package hr.fenroria.templater;

import scala.Serializable;

/**
 * Holds the keys used for passing internal data.
 */
final class ContextKeys implements Serializable {
    private ContextKeys() {
        instance = this;
        prefix = "_ci:";
        contextKey = new StringBuilder().append(prefix).append("ctx").toString();
    }

    public final String prefix;

    public final String contextKey;

    public static ContextKeys instance;

    static {
        new ContextKeys();
    }

}
