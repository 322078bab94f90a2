/*
 * Holds a DOM element together with the sheet range, name and hidden flag it defines, plus a
 * shared set of names. shiftRow and shiftRange change the range in place and set modified. The
 * second constructor reads the range from the element's text and the name from its name attribute.
 * It sets hidden only when the hidden attribute is exactly "1".
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

final class CacheRefBuilder {

  final Element element;
  final CellRange range;
  final String name;
  final hr.fenroria.templater.DocumentSource sheet;
  final boolean hidden;

  final HashSet<String> names;

  /**
   * Starts false; any shift sets it, and no code here clears it.
   */
  boolean modified;

  public void shiftRow(int hmm) {
    modified = true;
    this.range.moveRows(hmm);
  }

  public void shiftRange(int offset, int count) {
    modified = true;
    this.range.resize(offset, count);
  }

  public CacheRefBuilder(Element element, CellRange range, String name, hr.fenroria.templater.DocumentSource sheet, boolean hidden, HashSet<String> names) {
    this.element = element;
    this.range = range;
    this.name = name;
    this.sheet = sheet;
    this.hidden = hidden;
    this.names = names;

    modified = false;
  }

  public CacheRefBuilder(Element element, DocumentSource driverSheet, HashSet<String> names) {
    this(
        ElementOps.INSTANCE.identity(element),
        ImageLoader.INSTANCE.parseSheetRange(driverSheet, element.getTextContent()),
        element.getAttribute("name"),
        driverSheet,
        element.getAttribute("hidden") != null && element.getAttribute("hidden").equals("1"),
        names);
  }
}
