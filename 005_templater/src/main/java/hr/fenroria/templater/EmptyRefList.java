/*
 * Singleton holding one shared empty TrackedRef list that RefTracker returns when it has nothing
 * to report.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class EmptyRefList {
    static {
        new EmptyRefList();
    }

    private EmptyRefList() {
        instance = this;
        this.emptyList = new ArrayList<>(0);
    }

    final ArrayList<RefTracker.TrackedRef> emptyList;
    public static EmptyRefList instance;
}
