/*
 * A Scala predicate over template parts that returns a boxed Boolean so it fits the generic
 * Function1 signature.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * True only for a flagged part that has no node.
 */
final class FlaggedPartWithoutNode extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        // Both conditions must hold, so a flagged part with a node, or an unflagged part without
        // one, gives false.
        return BoxesRunTime.boxToBoolean(part.info.flagged && ElementUtil.isAbsent(part.info.node));
    }

    public FlaggedPartWithoutNode() {
    }
}
