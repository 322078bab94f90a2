package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Keeps a part that is flagged, has a node, or has a sheet; only parts with none of these are
 * dropped.
 */
final class FlaggedNodeOrSheetFilter extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        return BoxesRunTime.boxToBoolean((part.info.flagged || ElementUtil.isPresent(part.info.node)) || part.info.sheet.isDefined());
    }

    public FlaggedNodeOrSheetFilter() {
    }
}
