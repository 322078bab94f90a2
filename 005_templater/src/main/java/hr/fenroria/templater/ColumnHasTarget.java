/*
 * Boxed predicate, true when a binding's cell is present and contains at least one element with
 * the formula name from XmlNames.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnHasTarget extends AbstractFunction1<RangeSet.CellBinding, Object> implements Serializable {
    @Override
    public final Object apply(RangeSet.CellBinding binding) {
        // The null test comes first, so toElement and the search never receive a missing cell.
        return BoxesRunTime.boxToBoolean(ElementUtil.isNotNull(binding.cell)
                && !DocxXmlUtils.MODULE$.findElementsByName(ElementUtil.toElement(binding.cell),
                XmlNames.MODULE$.formula).isEmpty());
    }

    public ColumnHasTarget() {
    }
}
