/*
 * Deferred action that removes the templater_orig_name attribute from a DOM element, but only when
 * the name captured at construction is non-empty.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

final class RemoveOriginalNameAction extends AbstractFunction0<BoxedUnit> implements Serializable {
    private final Element element;
    private final String originalName;

    @Override
    public final void apply$mcV$sp() {
        // If originalName is empty, the element is left untouched.
        if (!this.originalName.isEmpty()) {
            this.element.removeAttribute("templater_orig_name");
        }
    }

    @Override
    public final BoxedUnit apply() {
        // The boxed apply runs the unboxed specialisation and then returns BoxedUnit.UNIT, which
        // is Scala's Unit value.
        apply$mcV$sp();
        return BoxedUnit.UNIT;
    }

    public RemoveOriginalNameAction(Element element2, String originalName2) {
        this.element = element2;
        this.originalName = originalName2;
    }
}
