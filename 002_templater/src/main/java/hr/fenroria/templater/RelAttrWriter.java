/*
 * Sets the sheet attribute on each element it is applied to, using a sheet name resolved by the
 * workbook of the handler's owner.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RelAttrWriter extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
    private final NameElementHandler handler;
    private final String sheetName;

    public final void setSheetAttribute(final Element elem) {
        // The value is resolved again on every call from the stored sheet name and the current
        // elements of the handler's first and second entries.
        elem.setAttribute("sheet", this.handler.owner.workbook.resolveSheetName(this.sheetName, this.handler.first.element, this.handler.second.element));
    }

    @Override
    public final BoxedUnit apply(Element v1) {
        this.setSheetAttribute(v1);
        return BoxedUnit.UNIT;
    }

    public RelAttrWriter(final NameElementHandler handler, final String sheetName) {
        super();
        this.handler = handler;
        this.sheetName = sheetName;
    }
}
