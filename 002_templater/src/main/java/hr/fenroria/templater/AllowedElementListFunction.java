/*
 * Predicate that keeps an element only when the captured list contains it, with the same test as
 * the allowed-element filter; an empty list rejects every element.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AllowedElementListFunction extends AbstractFunction1<Element, Object> implements Serializable {
    private final ArrayList allowed;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        return BoxesRunTime.boxToBoolean(allowed.contains(element));
    }

    public AllowedElementListFunction(ArrayList list) {
        super();
        allowed = list;
    }
}
