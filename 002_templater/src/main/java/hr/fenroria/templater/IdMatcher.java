/*
 * Predicate on DOM elements that is true when an element's Id attribute equals the elementId of
 * the FindElementById it was built from. Because the id is read through that finder, both objects
 * stay tied to one value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IdMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    private final FindElementById finder;

    public final boolean matchesId(Element e) {
        String id = e.getAttribute("Id");
        String expectedId = this.finder.elementId;
        // The test is null-safe: a null id matches only a null expected id.
        return id == null ? expectedId == null : id.equals(expectedId);
    }

    @Override
    public final Object apply(Element v1) {
        return BoxesRunTime.boxToBoolean(this.matchesId(v1));
    }

    public IdMatcher(FindElementById finder) {
        this.finder = finder;
    }
}
