/*
 * Records one section found for a tag: the section node, its referenced parent element, that
 * element's name, and whether it is inverted.
 */
package hr.fenroria.templater;

final class TagBinding {
    final TemplateTag tag;
    public final TemplateNode element;
    public final String elementName;
    public final TemplateNode elementParent;
    public final boolean inverted;

    public TagBinding(TemplateTag tag, TemplateNode element, TemplateNode elementParent, boolean inverted) {
        this.tag = tag;
        this.element = element;
        // Stays null when the section has no parent element.
        this.elementName = elementParent != null ? elementParent.attributeValue(DocxTemplate.nameAttribute) : null;
        this.elementParent = elementParent;
        this.inverted = inverted;
    }
}
