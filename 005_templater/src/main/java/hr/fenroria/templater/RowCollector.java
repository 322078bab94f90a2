/*
 * For each document part, adds to the RangeSet's dependencies a TemplateParser built from the
 * part, a list made from the current table list, and an AttributeNameReader handed this collector.
 * It returns add's boolean result, boxed.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RowCollector extends AbstractFunction1<DocumentPart, Object> implements Serializable {
    public final RangeSet rangeSet;

    public RowCollector(RangeSet rangeSet) {
        if (rangeSet == null) {
            throw new NullPointerException();
        }
        this.rangeSet = rangeSet;
    }

    @Override
    public final Object apply(DocumentPart part) {
        return BoxesRunTime.boxToBoolean(rangeSet.dependencies.add(new TemplateParser(part,
                ListOps.copyOf(ListConversions.wrap(rangeSet.tableList)),
                new AttributeNameReader(this))));
    }
}
