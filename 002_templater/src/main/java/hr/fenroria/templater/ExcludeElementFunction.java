/*
 * Predicate for Scala filters that keeps an element only when it is absent from the captured list;
 * the list is held by reference, so later changes to it change the result.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ExcludeElementFunction extends AbstractFunction1<Element, Object> implements Serializable {
    private final ArrayList excluded;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        return BoxesRunTime.boxToBoolean(!excluded.contains(element));
    }

    public ExcludeElementFunction(ArrayList list) {
        super();
        excluded = list;
    }
}
