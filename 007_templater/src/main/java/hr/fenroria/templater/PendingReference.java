/*
 * Records a reference node raised by an element, together with its resolved target. The label is
 * the target's id attribute, or null when no target was found.
 */
package hr.fenroria.templater;

final class PendingReference {
    final Element2 owner;
    public final TemplateNode node;
    public final String label;
    public final TemplateNode target;
    public final boolean lazy;

    public PendingReference(Element2 owner, TemplateNode node, TemplateNode target, boolean lazy) {
        this.owner = owner;
        this.node = node;
        this.label = target != null ? target.getAttributeValue(DocxPackage.idAttr) : null;
        this.target = target;
        this.lazy = lazy;
    }

}
