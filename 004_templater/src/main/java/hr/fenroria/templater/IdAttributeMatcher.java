/*
 * Predicate that is true when a DOM element's Id attribute equals the id given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class IdAttributeMatcher extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object rel) {
        String attribute = ((Element) rel).getAttribute("Id");
        // A null attribute matches only a null id; otherwise the comparison uses equals.
        return attribute == null ? id == null : attribute.equals(id);
    }

    private final String id;
    public IdAttributeMatcher(String id) {
        super();
        this.id = id;
    }
}
