/*
 * Clones one cached point of a RowDuplicator's binding. The point at cellIndex is deep-copied,
 * given an idx equal to the current point count, appended under the duplicator's parent node and
 * added to the binding's cell list. The boxed apply unboxes the index and boxes the result for
 * generic callers.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1$mcZI$sp;
import scala.runtime.BoxesRunTime;

final
class ElementCloner extends AbstractFunction1$mcZI$sp implements Serializable {
    private final RowDuplicator duplicator;

    public final boolean apply(final int cellIndex) {
        return apply$mcZI$sp(cellIndex);
    }

    @Override
    public final boolean apply$mcZI$sp(final int cellIndex) {
        final Element clonedElement;
        (clonedElement = (Element) this.duplicator.binding.cells.get(cellIndex).cloneNode(true)).setAttribute("idx", Integer.toString(this.duplicator.binding.cells.size()));
        this.duplicator.parentNode.appendChild(clonedElement);
        return this.duplicator.binding.cells.add(clonedElement);
    }

    @Override
    public final Object apply(final Object v1) {
        return BoxesRunTime.boxToBoolean(apply(BoxesRunTime.unboxToInt(v1)));
    }

    public ElementCloner(final RowDuplicator duplicator) {
        if (duplicator == null) {
            // A null duplicator is rejected at construction rather than at first use.
            throw new NullPointerException();
        } else {
            this.duplicator = duplicator;
        }
    }
}
