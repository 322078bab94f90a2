/*
 * Holds one shared empty list of ref entries, which ElementState returns when there is nothing to
 * return.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class RefEntryRegistry {
    public static RefEntryRegistry INSTANCE;
    final ArrayList<ElementState.RefEntry> entries;

    static {
        new RefEntryRegistry();
    }

    private RefEntryRegistry() {
        INSTANCE = this;
        entries = new ArrayList<ElementState.RefEntry>(0);
    }

}
