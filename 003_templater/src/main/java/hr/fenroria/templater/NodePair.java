/*
 * Holds two template nodes as a start and end pair; the one-node constructor leaves second null.
 */
package hr.fenroria.templater;

final class NodePair {
    public final TemplateNode2 first;
    public final TemplateNode2 second;

    public NodePair(TemplateNode2 start, TemplateNode2 end) {
        this.first = start;
        this.second = end;
    }

    public NodePair(TemplateNode2 t) {
        this.first = t;
        this.second = null;
    }
}
