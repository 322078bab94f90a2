/*
 * Maps an element to a deep copy of itself, since cloneNode(true) also copies its attributes and
 * all its descendants.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementCloneMapper extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        return XmlNodes$.toElement(DomUtil$.asNode(element.cloneNode(true)));
    }

    public ElementCloneMapper() {}
}
