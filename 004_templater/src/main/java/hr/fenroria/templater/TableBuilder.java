/*
 * For each string passed in, runs DomUtil.replaceText over the w:t descendants of the element in
 * cell, with the writer's prefix and output, then moves cell to the unwrapped next element sibling
 * of the normalized element, so successive calls fill successive elements.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class TableBuilder extends AbstractFunction1 implements Serializable {
    public TableBuilder(TemplateWriter writer, LazyStringSetHolder cellHolder) {
        this.writer = writer;
        this.cell = cellHolder;
    }

    private final TemplateWriter writer;
    private final LazyStringSetHolder cell;

    @Override
    public final Object apply(Object o) {
        String trimmed = (String) o;
        ArrayList textNodes =
                DomUtil.MODULE$.descendantsNamed((Element) cell.value, WordmlTags.MODULE$.textTag);
        DomUtil.replaceText(textNodes, writer.prefix, trimmed, true, writer.output);
        cell.value =
                ElementOps.unwrap(XmlNodes.nextElementSibling(DomUtil.normalize((Element) cell.value)));
        return BoxedUnit.UNIT;
    }
}
