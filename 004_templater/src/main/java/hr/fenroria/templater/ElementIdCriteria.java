/*
 * Holds an id for ElementIdFilter and, as a function, returns the first element under a part's
 * root that this filter accepts, converted through ElementOps.toSource.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

final class ElementIdCriteria extends AbstractFunction implements Mapper {
    public final String id;

    @Override
    public final Object apply(Object o) {
        DocumentSource source = (DocumentSource) o;
        return ElementOps.toSource(XmlNodes.firstMatching(DomUtil.asNode((Node) source.rootElement()), new ElementIdFilter(this)));
    }

    public ElementIdCriteria(String id) {
        this.id = id;
    }
}
