/*
 * Removes from a part's root element the first element that XmlNodes.firstMatching finds whose Id
 * attribute equals the stored part name. It returns the removed node, or unit when nothing
 * matched.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class IdElementRemover extends AbstractFunction implements Mapper {
    public final String part;

    @Override
    public final Object apply(Object o) {
        DocumentSource source = (DocumentSource) o;
        // The search starts from the root element of the source and uses an IdMatcher bound to
        // this remover.
        Element element = XmlNodes.firstMatching(DomUtil.asNode((Node) source.rootElement()), new IdMatcher(this));
        if (ElementOps.isNotNull(element)) {
            Element root = source.rootElement();
            // Removal is done on the root element itself, through removeChild.
            return root.removeChild(ElementOps.wrap(element));
        }
        // When no element matches, the part is left untouched.
        return UnitValue.UNIT;
    }

    public IdElementRemover(String part) {
        this.part = part;
    }

    /**
     * Compares an element's Id attribute with the owner's part name, which it reads on each call;
     * a null attribute matches only a null name.
     */
    private final class IdMatcher extends AbstractFunction implements Mapper {
        private IdElementRemover owner;

        @Override
        public final Object apply(Object o) {
            Element element = (Element) o;
            String attribute = element.getAttribute("Id");
            String id = owner.part;
            return attribute == null ? id == null : attribute.equals(id);
        }

        public IdMatcher(IdElementRemover owner) {
            this.owner = owner;
        }
    }
}
