/*
 * Holds one or two groups; the single-group constructor leaves second null.
 */
package hr.fenroria.templater;

final class Pair {
    public final Group first;
    public final Group second;

    public Pair(Group group) {
        this.second = null;
        this.first = group;
    }

    public Pair(Group group, Group group2) {
        this.first = group;
        this.second = group2;
    }
}
