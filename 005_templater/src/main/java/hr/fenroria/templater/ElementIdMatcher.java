/*
 * Tests whether a DOM element's Id attribute equals the id carried by a PartElementFinder. A null
 * id matches only a null attribute, and it is used both as a plain predicate and as a Scala
 * function.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementIdMatcher extends AbstractFunction1<Element, Object> implements Serializable {

    public final boolean matches(Element element) {
        String elementId = element.getAttribute("Id");
        // The id is read from the finder on each call rather than copied, so it always matches
        // that finder's id.
        return elementId == null ? finder.id == null : elementId.equals(finder.id);
    }

    public Object apply(Element v1) {
        return BoxesRunTime.boxToBoolean(matches(v1));
    }


    private final PartElementFinder finder;

    public ElementIdMatcher(PartElementFinder finder) {
        this.finder = finder;
    }
}
