package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Tells whether a part's node is present, according to ElementUtil.
 */
final class PartHasNode extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        return BoxesRunTime.boxToBoolean(ElementUtil.isPresent(part.info.node));
    }

    public PartHasNode() {
    }
}
