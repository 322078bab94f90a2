/*
 * Sorts template items into buckets in the captured insertion-ordered map. Each item is keyed by
 * the first entry of its resolvedNames that IsNamedElement accepts; items with no such entry are
 * skipped.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class GroupByKey extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final LinkedHashMap byKey;

    @Override
    public final Object apply(TemplateItem item) {
        ArrayList names = item.node.resolvedNames;
        TemplateNode.ListUtil listUtil = TemplateNode.ListUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        int idx;
        // indexWhere returns -1 when nothing matches, which leaves the item out and returns Unit.
        if ((idx = TemplateNode.ListUtil.indexWhere(TextUtil.identityList(names), new IsNamedElement())) != -1) {
            TemplateNode.MapUtil mapUtil = TemplateNode.MapUtil.INSTANCE;
            TextUtil textUtil2 = TextUtil.INSTANCE;
            // getOrPut creates the bucket from Templates.listFactory on first use of a key, so
            // items with the same key are appended in arrival order.
            return BoxesRunTime.boxToBoolean(TemplateNode.MapUtil.getOrPut(TextUtil.identityMap(this.byKey),
                    names.get(idx), Templates.INSTANCE.listFactory).add(item));
        }
        return BoxedUnit.UNIT;
    }

    public GroupByKey(LinkedHashMap byKey) {
        this.byKey = byKey;
    }
}
