/*
 * A predicate that selects nodes whose paragraph frame is the same TemplateSheet object as the one
 * given.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchesFrameCheck extends AbstractFunction1<NodeInfo,Object> implements Serializable {
    private final TemplateSheet frame;

    @Override
    public final Object apply(NodeInfo node) {
        // frame.get() throws on None, so only nodes whose paragraph has a frame may be passed in.
        return BoxesRunTime.boxToBoolean(node.paragraph.frame.get() == frame);
    }

    public MatchesFrameCheck(TemplateSheet sheet) {
        frame = sheet;
    }
}
