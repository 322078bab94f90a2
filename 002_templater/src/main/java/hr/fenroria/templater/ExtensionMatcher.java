/*
 * Predicate on DOM elements that is true when the element's Extension attribute equals the
 * extension given at construction. The comparison is null-safe, so a null on both sides counts as
 * a match.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ExtensionMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    private final String extension;

    @Override
    public final Object apply(Element e) {
        String actual = e.getAttribute("Extension");
        String wanted = this.extension;
        return BoxesRunTime.boxToBoolean(actual == null ? wanted == null : actual.equals(wanted));
    }

    public ExtensionMatcher(String extension) {
        this.extension = extension;
    }
}
