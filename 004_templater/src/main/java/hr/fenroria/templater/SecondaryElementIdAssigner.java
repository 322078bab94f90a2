/*
 * For an element that has a footer fragment in the renderer, copies that fragment with a new index
 * and stores the copy in renderer.footerFragments under its key. It then writes the key into the
 * element's id attribute. Other elements are left unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SecondaryElementIdAssigner extends AbstractFunction implements Mapper {
    private final TemplateRenderer renderer;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        SecondaryElementIdAssigner secondaryElementIdAssigner = this;
        Optional findFooterFragment = this.renderer.findFooterFragment(element);
        if (findFooterFragment instanceof Box) {
            Box box = (Box) findFooterFragment;
            // The index is incremented before copying, so if footerMaxIndex is 3 the copy gets
            // index 4, and each call takes the next index.
            secondaryElementIdAssigner.renderer.footerMaxIndex = secondaryElementIdAssigner.renderer.footerMaxIndex + 1;
            TemplateRenderer.Fragment copy = ((TemplateRenderer.Fragment) box.value).copy(secondaryElementIdAssigner.renderer.footerMaxIndex);
            secondaryElementIdAssigner.renderer.footerFragments.put(copy.key, copy);
            element.setAttribute(WordmlTags$.MODULE$.idTag, copy.key);
        }
        return UnitValue.VALUE;
    }

    public SecondaryElementIdAssigner(TemplateRenderer templateRenderer) {
        this.renderer = templateRenderer;
    }
}
