/*
 * Predicate that tells whether a DOM element carries a sheetId attribute, whatever its value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class HasSheetIdAttribute extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object it) {
        return ((Element) it).hasAttribute("sheetId");
    }

    public HasSheetIdAttribute() {
        super();
    }
}
