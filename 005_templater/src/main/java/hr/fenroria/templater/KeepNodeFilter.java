/*
 * Decides whether a TemplateCell is kept by testing its element's identity against two sets
 * supplied by the caller. The result is boxed so the filter works as a Scala collection predicate.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

// Tracked references are matched against the handles, everything else against the nodes.
final class KeepNodeFilter extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    /**
     * Holds DOM elements. Plain elements are looked up as themselves; wrapped elements are looked
     * up by the element they wrap.
     */
    private final HashSet nodes;
    private final HashSet handles;

    @Override
    public final Object apply(Object v1) {
        TemplateCell node = (TemplateCell) v1;
        Element element;
        boolean contains;
        // NodeValue is assignable to ObservedElement, so it must be tested first; otherwise the
        // next branch would catch it and skip the handle lookup.
        if ((element = node.element) instanceof NodeValue) {
            NodeValue nodeValue = (NodeValue) element;
            ObservedElement observed = nodeValue;
            Object value;
            if ((value = nodeValue.value) instanceof RefTracker.TrackedRef) {
                RefTracker.TrackedRef tracked = (RefTracker.TrackedRef) value;
                contains = this.handles.contains(tracked);
            } else {
                contains = this.nodes.contains(observed.element);
            }
        } else if (element instanceof ObservedElement) {
            ObservedElement observed = (ObservedElement) element;
            contains = this.nodes.contains(observed.element);
        } else {
            // Neither wrapper applies, so the cell's element itself is the key.
            contains = this.nodes.contains(node.element);
        }
        return BoxesRunTime.boxToBoolean(contains);
    }

    public KeepNodeFilter(HashSet nodes, HashSet handles) {
        this.nodes = nodes;
        this.handles = handles;
    }
}
