/*
 * Callback that appends the descendants of each given element that match the data binding tag to a
 * shared list, using DomUtil$ collectDescendants.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ElementCollector extends AbstractFunction implements Mapper {
    /**
     * The caller owns this list; repeated calls keep appending to it.
     */
    private final ArrayList collected;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        DomUtil$.MODULE$.collectDescendants(element, WordmlTags$.MODULE$.dataBindingTag, this.collected);
        return UnitValue.VALUE;
    }

    public ElementCollector(ArrayList collected) {
        this.collected = collected;
    }
}
