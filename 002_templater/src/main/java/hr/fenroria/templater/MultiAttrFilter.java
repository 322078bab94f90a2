/*
 * Predicate over the groups built by groupByRef: true unless a reference id has exactly one attrs
 * entry and exactly one nsAttrs entry, so it selects duplicated or unpaired groups.
 */
package hr.fenroria.templater;

import java.util.Map;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MultiAttrFilter extends AbstractFunction1<Map.Entry<Object, DocxTemplate.AttrLists>, Object> implements Serializable {
    @Override
    public final Object apply(Map.Entry<Object, DocxTemplate.AttrLists> u) {
        return BoxesRunTime.boxToBoolean(u.getValue().attrs.size() != 1 || u.getValue().nsAttrs.size() != 1);
    }

    public MultiAttrFilter() {}
}
