/*
 * Appends a deep copy of one original placeholder cell to the shared parent node and to the
 * placeholder's cell list, giving the copy an idx equal to the list position it takes.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1$mcZI$sp;
import scala.runtime.BoxesRunTime;

final class CellCloner extends AbstractFunction1$mcZI$sp implements Serializable {
    private final FdClosure6 val$context;

    public final boolean apply(int index) {
        return this.apply$mcZI$sp(index);
    }

    public final boolean apply$mcZI$sp(int index) {
        // idx is read before the add, so with three cells, cloning index 0 yields idx 3.
        Element clone;
        (clone = (Element)((Node) val$context.placeholder.cells.get(index)).cloneNode(true)).setAttribute("idx", BoxesRunTime.boxToInteger(val$context.placeholder.cells.size()).toString());
        val$context.parentNode.appendChild(clone);
        return val$context.placeholder.cells.add(clone);
    }

    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(this.apply(BoxesRunTime.unboxToInt(v1)));
    }

    public CellCloner(FdClosure6 context) {
        super();
        this.val$context = context;
    }
}
