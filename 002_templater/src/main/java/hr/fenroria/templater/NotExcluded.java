/*
 * Accepts an element only if the captured exclude list does not contain it, using the list's
 * contains. With an empty list, every element passes.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NotExcluded extends AbstractFunction1<Element, Object> implements Serializable {
    private final ArrayList exclude;

    @Override
    public final Object apply(Element item) {
        return BoxesRunTime.boxToBoolean(!this.exclude.contains(item));
    }

    public NotExcluded(ArrayList exclude) {
        this.exclude = exclude;
    }
}
