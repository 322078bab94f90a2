/*
 * Predicate that is true when a sheet element's name attribute equals the name given at
 * construction. A null attribute matches only a null name.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SheetNameAttributeMatcher extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object it) {
        String attribute = ((Element) it).getAttribute("name");
        return attribute == null ? name == null : attribute.equals(name);
    }

    private final String name;
    public SheetNameAttributeMatcher(String name) {
        super();
        this.name = name;
    }
}
