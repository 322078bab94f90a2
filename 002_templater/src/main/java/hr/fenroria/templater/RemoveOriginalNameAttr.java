/*
 * Removes the templater_orig_name attribute from an element, but only when a non-empty original
 * name was recorded for it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

final class RemoveOriginalNameAttr extends AbstractFunction0$mcV$sp implements Serializable {

    private final Element element;
    private final String originalName;

    /**
     * All entry points lead to apply$mcV$sp. The generic apply goes through here and then returns
     * Unit.
     */
    public final void applyUnit() {
        this.apply$mcV$sp();
    }

    @Override
    public final void apply$mcV$sp() {
        // An empty original name means no attribute was stored, so the element is left as it is.
        if (!this.originalName.isEmpty()) {
            this.element.removeAttribute("templater_orig_name");
        }
    }

    @Override
    public final BoxedUnit apply() {
        this.applyUnit();
        return BoxedUnit.UNIT;
    }

    public RemoveOriginalNameAttr(Element element, String originalName) {
        this.element = element;
        this.originalName = originalName;
    }
}
