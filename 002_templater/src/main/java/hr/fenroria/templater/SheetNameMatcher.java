/*
 * Predicate matching elements whose name attribute equals the given name, compared
 * case-sensitively; the null branch keeps a null attribute from causing a NullPointerException.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetNameMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    private final String name;

    @Override
    public final Object apply(Element element) {
        String attribute = element.getAttribute("name");
        String expected = this.name;
        return BoxesRunTime.boxToBoolean(attribute == null ? expected == null : attribute.equals(expected));
    }

    public SheetNameMatcher(String name) {
        this.name = name;
    }
}
