/*
 * Adapts an ElementTransform to Function1: apply casts the argument to Element and returns
 * whatever transform produces for it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementMapper extends AbstractFunction implements Function1 {
    private final ElementTransform mapper;

    @Override
    public final Object apply(Object value) {
        Element element = (Element) value;
        return this.mapper.transform(element);
    }

    public ElementMapper(ElementTransform mapper) {
        super();
        this.mapper = mapper;
    }
}
