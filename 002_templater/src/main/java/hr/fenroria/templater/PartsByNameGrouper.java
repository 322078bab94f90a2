package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

/**
 * Groups parts under the first name that passes NodeNameFilter.
 */
final class PartsByNameGrouper extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    private final LinkedHashMap map;

    public PartsByNameGrouper(LinkedHashMap linkedHashMap) {
        this.map = linkedHashMap;
    }

    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        ArrayList names = part.info.names;
        int indexWhere = CollectionUtil.ListUtil.indexWhere(CollectionWrappers.identityList(names), new NodeNameFilter());
        // Parts with no matching name are left out of the map.
        if (indexWhere != -1) {
            // getOrPut creates the list the first time a name is seen; insertion order is kept.
            return BoxesRunTime.boxToBoolean(CollectionUtil.MapUtil.getOrPut(CollectionWrappers.identityMap(this.map), names.get(indexWhere), PartListFactory.INSTANCE.supplier).add(part));
        }
        return BoxedUnit.UNIT;
    }
}
