package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.runtime.BoxesRunTime;

/**
 * Keeps only template parts that come after the processor's current position.
 */
final class LaterPartFilter implements Filters.Predicate {
    private final TemplateProcessor outer;

    public LaterPartFilter(TemplateProcessor outer2) {
        this.outer = outer2;
    }

    // Accepts parts deeper than the current level; at the current level only those
    // for which compareDocumentOrder against the anchor is positive.
    @Override
    public final boolean accept(Node2 node) {
        TemplatePart part = (TemplatePart) node;
        // Parts of the current source are taken to sit at the current level; other sources look up
        // their depth in the context map.
        int depth = part.source == this.outer.currentSource
                ? this.outer.currentLevel
                : BoxesRunTime.unboxToInt(this.outer.context.depths.get(part.source));
        // Parts with a lower depth are always rejected.
        if (depth <= this.outer.currentLevel) {
            if (depth == this.outer.currentLevel) {
                Element anchor = this.outer.anchor;
                // Only the first node of the part decides its position, so part.nodes must not be
                // empty.
                Element first = part.nodes.get(0);
                Element partElement;
                // Wrapper elements are unwrapped so both sides are compared as plain DOM elements.
                if (first instanceof WrappedElement) {
                    partElement = ((WrappedElement) first).element;
                } else {
                    partElement = first;
                }
                Element anchorElement;
                if (anchor instanceof WrappedElement) {
                    anchorElement = ((WrappedElement) anchor).element;
                } else {
                    anchorElement = anchor;
                }
                // Elements from different documents have no shared order, so such a part is
                // rejected.
                if (partElement.getOwnerDocument() == anchorElement.getOwnerDocument()
                        && DocxUtils.compareDocumentOrder(partElement, anchorElement) > 0) {
                    return true;
                }
            }
            return false;
        }
        // Parts deeper than the current level are always accepted.
        return true;
    }
}
