/*
 * Tests whether a cell template's element is known to one of three sets, chosen by the kind of
 * element. For an AttrElement the state decides: an Operation is looked up in the operation set, a
 * RangeKey in the range set, and anything else by its wrapped id in the id set. Other wrapped
 * elements use their id, and plain elements are looked up as themselves.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContainmentFilter extends AbstractFunction1<CellTemplate, Object> implements Serializable {
    private final HashSet idSet;
    private final HashSet opSet;
    private final HashSet rangeIdSet;

    public ContainmentFilter(HashSet hashSet, HashSet hashSet2, HashSet hashSet3) {
        this.idSet = hashSet;
        this.opSet = hashSet2;
        this.rangeIdSet = hashSet3;
    }

    @Override
    public final Object apply(Object v1) {
        CellTemplate entry = (CellTemplate) v1;
        Element element = entry.element;
        boolean contains;
        // AttrElement is checked first because it is also a WrappedElement.
        if (element instanceof AttrElement) {
            AttrElement attrElement = (AttrElement) element;
            WrappedElement wrapped = attrElement;
            Object entryState = attrElement.state;
            if (entryState instanceof ElementState.Operation) {
                contains = this.opSet.contains((ElementState.Operation) entryState);
            } else if (entryState instanceof SheetRefIndex.RangeKey) {
                contains = this.rangeIdSet.contains((SheetRefIndex.RangeKey) entryState);
            } else {
                contains = this.idSet.contains(wrapped.id);
            }
        } else if (element instanceof WrappedElement) {
            contains = this.idSet.contains(((WrappedElement) element).id);
        } else {
            contains = this.idSet.contains(entry.element);
        }
        return BoxesRunTime.boxToBoolean(contains);
    }
}
