/*
 * Holds one binding of a cell: the owning cell, the element, the node it resolved to, that node's
 * TARGET attribute value (null when nothing resolved) and an active flag, all fixed at
 * construction.
 */
package hr.fenroria.templater;

final class Binding {
    public final TemplateNode element;
    public final TemplateNode resolved;
    public final String target;
    final TemplateNode2 cell;
    public final boolean active;

    public Binding(TemplateNode2 templateNode2, TemplateNode templateNode, TemplateNode resolved, boolean active) {
        this.cell = templateNode2;
        this.element = templateNode;
        this.target = resolved != null ? resolved.getAttributeValue(TemplatePackage.TARGET) : null;
        this.resolved = resolved;
        this.active = active;
    }
}
