/*
 * For an element that has a header fragment in the renderer, copies that fragment with a new index
 * and stores the copy in renderer.headerFragments under its key. It then writes the key into the
 * element's id attribute. Other elements are left unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementIdAssigner extends AbstractFunction implements Mapper {
    private final TemplateRenderer renderer;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        ElementIdAssigner elementIdAssigner = this;
        Optional findHeaderFragment = this.renderer.findHeaderFragment(element);
        if (findHeaderFragment instanceof Box) {
            Box box = (Box) findHeaderFragment;
            // The index is incremented before copying, so if headerMaxIndex is 3 the copy gets
            // index 4, and each call takes the next index.
            elementIdAssigner.renderer.headerMaxIndex = elementIdAssigner.renderer.headerMaxIndex + 1;
            TemplateRenderer.Fragment copy = ((TemplateRenderer.Fragment) box.value).copy(elementIdAssigner.renderer.headerMaxIndex);
            elementIdAssigner.renderer.headerFragments.put(copy.key, copy);
            element.setAttribute(WordmlTags$.MODULE$.idTag, copy.key);
        }
        return UnitValue.VALUE;
    }

    public ElementIdAssigner(TemplateRenderer templateRenderer) {
        this.renderer = templateRenderer;
    }
}
