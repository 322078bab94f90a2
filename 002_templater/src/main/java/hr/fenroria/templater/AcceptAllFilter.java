/*
 * Scala function over DOM elements that returns boxed true for every element, so as a filter it
 * keeps them all.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AcceptAllFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(final Element element) {
        return BoxesRunTime.boxToBoolean(true);
    }

    public AcceptAllFilter() {}
}
