/*
 * Pairs an index node with the range parsed from its RANGE attribute; syncTuple clears the shared
 * buffer and writes the edited range back; link holds the renderer that updateCursor matched.
 */
package hr.fenroria.templater;

final class IndexEntry {
    public final TemplateNode node;
    public final TemplateDocument owner;
    private final StringBuilder buffer;
    public final CellRange tuple;
    TemplateRenderer link;
    
    public IndexEntry(final TemplateNode node, final TemplateDocument owner, final StringBuilder buffer) {
        this.link = null;
        this.node = node;
        this.owner = owner;
        this.buffer = buffer;
        this.tuple = CellRange.parseRange(owner, node.getAttribute(Keys.RANGE));
    }
    
    public final void syncTuple() {
        final StringBuilder buf;
        (buf = this.buffer).setLength(0);
        this.tuple.appendTo(buf);
        this.node.setPrefixedAttribute(Keys.RANGE, buf.toString());
    }
}
