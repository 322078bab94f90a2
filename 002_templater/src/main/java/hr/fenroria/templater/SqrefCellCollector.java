/*
 * Turns each element's sqref attribute into Row objects and adds them to a shared list. The
 * attribute holds space-separated ranges. The first range is bound to the original element, and
 * every further range gets a deep clone of it inserted into the document, so that each Row owns
 * exactly one element and one range. An element with no sqref adds the rows of
 * EmptyCellHolder.INSTANCE instead. Every Row shares the processor's cellSlots builder.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Serializable;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SqrefCellCollector extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
    private final CellProcessor context;
    private final ArrayList cells;
    private final Sheet sheetKey;

    @Override
    public final BoxedUnit apply(Element elm) {

        final SqrefCellCollector self = this;

        final Row[] rows;
        final Attr aref =  elm.getAttributeNode("sqref");
        if (aref == null ) rows = EmptyCellHolder.INSTANCE.cells;
        else {
            final Sheet sheetToBind = sheetKey;
            final String refSqref = aref.getValue();

            // sqref holds space separated references
            final String[] refs = (new StringOps(refSqref)).split(' ');

            rows = new Row[refs.length];
            final StringBuilder cs = self.context.this$0.cellSlots;

            final Element parent = elm;

            // The result of parseRef is unwrapped with get, so the reference is expected to parse.
            rows[0] = new Row(elm, (CellRange) CellRange.parseRef(new EmptyCellHolder$2(sheetToBind),  sheetToBind, refs[0]).get(), cs);

            // every further reference gets its own copy of the element
            Element eParent = parent;
            for (int i = 1; i < rows.length; i++) {
                final Element ah = eParent;

                // The clone is always made from the original element, so every copy starts with
                // the full original sqref attribute.
                final Element ei = Template.DomUtil.asElement(DocxXmlUtils.asNode(parent.cloneNode(true)));

                // Each new copy is placed relative to the previous copy, not the original element,
                // so the copies follow the order of the references.
                Template.DomUtil.insertElementBefore(DocxXmlUtils.asNode(ah), ei);

                eParent = ei;
                rows[i] = new Row(ei, (CellRange) CellRange.parseRef(new EmptyCellHolder$1(sheetToBind),  sheetToBind, refs[i]).get(), cs);
            }

        }

        for (int i = 0; i < rows.length; i++) {
            self.cells.add(rows[i]);
        }

        return BoxedUnit.UNIT;
    }


    public SqrefCellCollector(CellProcessor processor, ArrayList cellList, Sheet sheet) {
        this.context = processor;
        this.cells = cellList;
        this.sheetKey = sheet;
    }
}
