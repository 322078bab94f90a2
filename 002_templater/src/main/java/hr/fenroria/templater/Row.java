/*
 * Wraps a DOM element that carries an sqref attribute together with the CellRange that attribute
 * describes. The spread methods clone the element, give each clone a shifted range, and collect
 * the new Rows in the caller's list. updateSqref rewrites the attribute from the range.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Row {
    private final Element element;
    final CellRange range;

    /**
     * Shared with every Row cloned from this one, so each use clears it first.
     */
    private final StringBuilder refBuilder;

    public final void updateSqref() {
        refBuilder.setLength(0);
        range.appendTo(refBuilder);
        element.setAttribute("sqref", refBuilder.toString());
    }

    public final void spreadHorizontally(int count, int stepOffset, ArrayList<Row> result) {
        final StringBuilder b = refBuilder;

        // Runs from the farthest copy down: with count 2 and stepOffset 3, the first clone is
        // shifted 6 columns and the second 3, so result holds them farthest first.
        for(int x = count - 1; x >= 0; x--) {
            final Element cloned = (Element) element.cloneNode(true);
            Template.DomUtil$.insertElementBefore(DocxXmlUtils.asNode((Node) element), cloned);
            final CellRange r2 = range.shiftColumns((x + 1) * stepOffset);
            b.setLength(0);
            r2.appendTo(b);
            cloned.setAttribute("sqref", b.toString());
            result.add(new Row(cloned, r2, b));
        }
    }

    public final void spreadVertically(int count, int stepOffset, ArrayList<Row> result) {
        final StringBuilder b = refBuilder;

        for(int x = count - 1; x >= 0; x--) {
            final Element cloned = (Element) element.cloneNode(true);
            Template.DomUtil$.insertElementBefore(DocxXmlUtils.asNode((Node) element), cloned);
            // Same steps as spreadHorizontally, but the range is shifted by rows.
            final CellRange r2 = range.shiftRows((x + 1) * stepOffset);
            b.setLength(0);
            r2.appendTo(b);
            cloned.setAttribute("sqref", b.toString());
            result.add(new Row(cloned, r2, b));
        }
    }

    public Row(Element element, CellRange range, StringBuilder refBuilder) {
        this.element = element;
        this.range = range;
        this.refBuilder = refBuilder;
    }
}
