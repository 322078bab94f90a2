/*
 * Int-indexed callback over a Scala sequence: record i of the listIndex-th element of
 * context.siblings is applied to workingBody.elem, and the result is stored back into that shared
 * ObjectRef. Successive calls therefore build on each other's output, with i == 0 marking the
 * first record.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.collection.LinearSeqOptimized;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class SequenceApplier extends AbstractFunction1$mcVI$sp implements Serializable {
    private final NestedSeqContext context;
    private final ObjectRef workingBody;
    private final int listIndex;

    public final void apply(int n) {
        apply$mcVI$sp(n);
    }

    @Override
    public final void apply$mcVI$sp(int i) {
        // LinearSeqOptimized.apply walks from the head, so fetching record i takes time linear in
        // i, and an index past the end throws IndexOutOfBoundsException.
        Object record = ((LinearSeqOptimized) context.siblings.apply(listIndex)).apply(i);
        workingBody.elem = context.applier.applyRecord((Element) workingBody.elem, context.state, context.mergeNulls, context.spanNulls, i == 0, record);
    }

    @Override
    public final Object apply(Object v1) {
        apply(BoxesRunTime.unboxToInt(v1));
        return BoxedUnit.UNIT;
    }

    public SequenceApplier(NestedSeqContext context, ObjectRef workingBody, int listIndex) {
        if (context == null) { throw new NullPointerException(); };
        this.context = context;
        this.workingBody = workingBody;
        this.listIndex = listIndex;
    }
}
