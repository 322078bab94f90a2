/*
 * Predicate over cells that returns a boxed true only when the cell's element is present and has
 * an ancestor named XmlNames.formulaTag.
 */
package hr.fenroria.templater;

import hr.fenroria.templater.RangeTextBuilder.Cell;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasTextNode extends AbstractFunction1<Cell, Object> implements Serializable {
    @Override
    public final Object apply(Cell cell) {
        boolean z;
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        // A cell without an element gives false at once, without an ancestor search.
        if (ElementUtil.isPresent(cell.element)) {
            DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
            elementUtil = ElementUtil.INSTANCE;
            // The ancestor search result counts as a hit whenever it is non-empty.
            z = !docxXmlUtils.findAncestorByName(ElementUtil.same(cell.element), XmlNames.instance.formulaTag).isEmpty();
        } else {
            z = false;
        }
        return BoxesRunTime.boxToBoolean(z);
    }

    public HasTextNode() {
        super();
    }
}
