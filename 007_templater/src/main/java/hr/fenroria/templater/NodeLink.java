/*
 * Pairs a source Document2 with a target; the one-argument form leaves the target null.
 */
package hr.fenroria.templater;

final class NodeLink {

    public final Document2 from;
    public final Document2 to;

    public NodeLink(Document2 source, Document2 target) {
        from = source;
        to = target;
    }

    public NodeLink(Document2 source) {
        to = null;
        from = source;
    }

}
