/*
 * Predicate that keeps an element only when the captured list contains it, the inverse of the
 * exclusion filter; the list is read live at each call.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AllowedElementFunction extends AbstractFunction1<Element, Object> implements Serializable {
    private final ArrayList allowed;

    @Override
    public final Object apply(Element v1) {
        Element element = v1;
        return BoxesRunTime.boxToBoolean(allowed.contains(element));
    }

    public AllowedElementFunction(ArrayList list) {
        allowed = list;
    }
}
