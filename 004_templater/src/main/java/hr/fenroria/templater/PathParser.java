/*
 * Helpers for reference strings and the pivot DOM: taking the sheet part of a sheet!range
 * reference, building a TableRef over a range, and duplicating a named element beside itself.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

final class PathParser {

    public static PathParser MODULE$ = new PathParser();

    private PathParser() { }


    public static Optional<String> parseNameRef(String pathRaw) {
        // The last '!' is used, so a '!' inside a sheet name stays in the sheet part; with no '!'
        // the result is empty.
        int ix = pathRaw.lastIndexOf('!');
        if (ix != -1) {
            String sheet = pathRaw.substring(0, ix);
            // Quoted names drop their outer quotes and unescape doubled quotes, e.g. 'My ''Q''
            // Sheet'!A1 gives My 'Q' Sheet.
            if (pathRaw.startsWith("'")) {
                return new OptionalValue<>(sheet.substring(1, sheet.length()-1).replace("''", "'"));
            }
            return new OptionalValue<>(sheet);
        }
        return (Optional<String>) (Optional) OptionalEmpty.MODULE$;
    }


    public static TableRef newTableRef(CellRange range, String name) {
        return new TableRef(null, range, name, range.sheet, false,
                new HashSet<String>());
    }


    public static Element cloneNamedElement(Element source, String name) {
        Element clone = DomElements.toElement(DomUtil.toNode(source.cloneNode(true)));
        // The deep clone becomes the last child of the source's parent, and only then is its name
        // attribute overwritten; the source itself is kept.
        source.getParentNode().appendChild(clone);
        clone.setAttribute("name", name);
        return clone;
    }

}
