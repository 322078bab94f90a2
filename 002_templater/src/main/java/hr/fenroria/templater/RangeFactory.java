/*
 * Static helpers for named ranges: reading the sheet part of a range reference, building a range
 * record that has no source element, and copying a range element under a new name. The static
 * initialiser creates the only instance and stores it in INSTANCE.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Some;

final class RangeFactory$ {
    public static RangeFactory$ INSTANCE;

    static {
        new RangeFactory$();
    }

    // sheet name before the last '!', with quotes removed when quoted
    public static Option<String> parseSheetName(String key) {
        // 33 is the character code of '!'. The last '!' is used, so any '!' inside a quoted sheet
        // name stays in the sheet part.
        int bang;
        if ((bang = key.lastIndexOf(33)) != -1) {
            String part = key.substring(0, bang);
            // A quoted sheet part loses its outer quotes and its doubled quotes are undone, so 'My
            // ''Sheet'''!A1 gives My 'Sheet', while Sheet1!A1:B2 gives Sheet1 and a key with no
            // '!' gives None.
            if (key.startsWith("'")) {
                return new Some(part.substring(1, part.length() - 1).replace("''", "'"));
            } else {
                return new Some(part);
            }
        } else {
            return (Option) None$.MODULE$;
        }
    }

    /**
     * The record has no element, is never locked, gets a fresh empty set and takes its sheet from
     * the range itself.
     */
    public static ColumnInfo createRange(CellRange range, String name, StringBuilder builder) {
        return new ColumnInfo(null, range, name, range.sheet, false, new HashSet<String>(), builder);
    }

    public static Element cloneWithName(Element element, String name) {
        // clone orig and append clone to parent
        Element newElement = DomUtil.instance.asElement(DomConversions.asNode(element.cloneNode(true)));
        // The deep copy becomes the last child of the same parent, so the original keeps its place
        // and the element must already have a parent.
        element.getParentNode().appendChild(newElement);
        newElement.setAttribute("name", name);
        return newElement;
    }

    private RangeFactory$() {
        INSTANCE = this;
    }
}
