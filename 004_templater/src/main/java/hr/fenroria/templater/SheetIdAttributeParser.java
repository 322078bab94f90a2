/*
 * Maps a sheet element to its sheetId attribute, parsed by DomUtil.parseId.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SheetIdAttributeParser extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object it) {
        return DomUtil.INSTANCE.parseId(((Element) it).getAttribute("sheetId"));
    }

    public SheetIdAttributeParser() {
        super();
    }
}
