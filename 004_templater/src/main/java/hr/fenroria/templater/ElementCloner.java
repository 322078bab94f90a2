/*
 * Each call hands the normalized element and a normalized deep clone of it, converted to an
 * Element, to XmlNodes.insertAfter, so n calls add n copies.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ElementCloner extends AbstractIntFunction implements Serializable {
    private final Element element;

    public ElementCloner(Element element) {
        this.element = element;
    }

    /**
     * The int argument is ignored; only how many times this runs matters.
     */
    @Override
    public final void applyInt(int i) {
        Node node = DomUtil.normalize(element);
        XmlNodes.insertAfter(
                node,
                XmlNodes.toElement(DomUtil.normalize(element.cloneNode(true)))
        );
    }

    /**
     * Boxed entry point: unboxes the argument to an int and returns the unit value.
     */
    @Override
    public final Object apply(Object o) {
        applyInt(BoxesRunTime.unboxToInt(o));
        return BoxedUnit.UNIT;
    }
}
