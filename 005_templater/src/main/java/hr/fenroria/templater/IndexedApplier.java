/*
 * Int-indexed callback that applies record i of the listIndex-th list in context.siblings to the
 * element held in workingBody, then stores applyRecord's returned element back into the same
 * ObjectRef. Because the ref is shared with the caller, calls for i = 0, 1, 2 chain each result
 * into the next, and only i == 0 is flagged as the first record.
 */
package hr.fenroria.templater;

import java.util.List;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class IndexedApplier extends AbstractFunction1$mcVI$sp implements Serializable {
    private final NestedListContext context;
    private final ObjectRef workingBody;
    private final int listIndex;

    public final void apply(int n) {
        apply$mcVI$sp(n);
    }

    @Override
    public final void apply$mcVI$sp(int i) {
        Object record = ((List) context.siblings.get(listIndex)).get(i);
        workingBody.elem = context.applier.applyRecord((Element) workingBody.elem, context.state, context.mergeNulls, context.spanNulls, i == 0, record);
    }

    @Override
    public final Object apply(Object v1) {
        // The generic entry point unboxes the Integer and returns Unit, so the only effect is the
        // update to workingBody.
        apply(BoxesRunTime.unboxToInt(v1));
        return BoxedUnit.UNIT;
    }

    public IndexedApplier(NestedListContext context, ObjectRef workingBody, int listIndex) {
        if (context == null) { throw new NullPointerException(); };
        this.context = context;
        this.workingBody = workingBody;
        this.listIndex = listIndex;
    }
}
