/*
 * Pairs an element that has a sqref attribute with its parsed CellInfo, and stamps out shifted
 * copies of that element directly after it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class CellRange {
    private final Element rangeElement;
    final CellInfo range;

    /**
     * Rewrites sqref from range; elements produced by SqrefParser keep the full original list
     * until this runs.
     */
    public final void updateSqref() {
        this.rangeElement.setAttribute("sqref", this.range.toReference());
    }

    /**
     * Each clone is inserted right after the original while copyIndex counts down, so the document
     * ends up in ascending shift order. Example: width 2, stride 3 inserts the +6 clone and then
     * the +3 clone, giving original, +3, +6; accumulator gets +6 then +3.
     */
    public final void cloneAcross(int fragmentWidth, int stride, ArrayList<CellRange> accumulator) {
        for (int copyIndex = fragmentWidth - 1; copyIndex >= 0; copyIndex--) {
            Element clone = (Element) this.rangeElement.cloneNode(true);
            XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(this.rangeElement), clone);
            CellInfo shiftedRange = this.range.shiftColumns((copyIndex + 1) * stride);
            clone.setAttribute("sqref", shiftedRange.toReference());
            accumulator.add(new CellRange(clone, shiftedRange));
        }
    }

    /**
     * Same scheme as cloneAcross, but each clone is shifted with shiftRows instead of
     * shiftColumns.
     */
    public final void cloneDown(int fragmentHeight, int stride, ArrayList<CellRange> accumulator) {
        for (int copyIndex = fragmentHeight - 1; copyIndex >= 0; copyIndex--) {
            Element clone = (Element) this.rangeElement.cloneNode(true);
            XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(this.rangeElement), clone);
            CellInfo shiftedRange = this.range.shiftRows((copyIndex + 1) * stride);
            clone.setAttribute("sqref", shiftedRange.toReference());
            accumulator.add(new CellRange(clone, shiftedRange));
        }
    }

    public CellRange(Element element, CellInfo cellInfo) {
        this.rangeElement = element;
        this.range = cellInfo;
    }
}
