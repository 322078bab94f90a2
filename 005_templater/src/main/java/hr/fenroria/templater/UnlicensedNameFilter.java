/*
 * Predicate that is true only for an element whose unprefixed name attribute is exactly
 * "Unlicensed version", compared case-sensitively, with the result boxed for use as a Scala
 * function.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class UnlicensedNameFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element d) {
        String name = d.getAttribute("name");
        boolean matchesName = name != null && name.equals("Unlicensed version");
        return BoxesRunTime.boxToBoolean(matchesName);
    }

    public UnlicensedNameFilter() {
    }
}
