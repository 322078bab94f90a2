/*
 * Scala callback that appends the descendants of each received element to one shared list, which
 * grows across calls.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Adds the descendants of each element it receives to the shared list.
 */
final class DescendantCollector extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
    private final ArrayList list;

    public DescendantCollector(ArrayList arrayList) {
        this.list = arrayList;
    }

    @Override
    public final Object apply(Object v1) {
        // The untyped argument is cast to Element, so any other input fails with
        // ClassCastException.
        DocxXmlUtils.INSTANCE.collectDescendants((Element) v1, this.list);
        return BoxedUnit.UNIT;
    }
}
