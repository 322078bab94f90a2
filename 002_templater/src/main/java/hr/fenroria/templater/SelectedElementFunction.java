/*
 * Predicate that is true for an element held in the captured linked hash set; a lookup is a hash
 * check instead of a list scan, and the set is stored by reference, not copied.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SelectedElementFunction extends AbstractFunction1<Element, Object> implements Serializable {
    private final LinkedHashSet selected;

    @Override
    public final Object apply(Element v1) {
        Element element = v1;
        return BoxesRunTime.boxToBoolean(selected.contains(element));
    }

    public SelectedElementFunction(LinkedHashSet set) {
        selected = set;
    }
}
