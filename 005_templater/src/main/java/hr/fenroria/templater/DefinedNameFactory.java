/*
 * Static helpers for defined names. They pull a sheet name out of a reference, build a column
 * field that has no backing element, and duplicate a defined-name element under a new name. The
 * class also publishes a singleton through instance, which its private constructor sets when the
 * class is first loaded.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

/**
 * Create defined names, such as columns in tables
 */
final class DefinedNameFactory {
    public static DefinedNameFactory instance;

    static {
        // The constructor assigns itself to instance, so the result of new is not kept here.
        new DefinedNameFactory();
    }
    
    
    private DefinedNameFactory(){
        instance = this;
    }

    /**
     * Extracts the sheet name in front of the last '!' of a reference,
     * removing the quotes of a quoted name
     */
    public static scala.Option<String> unquoteName(String input) {
        int position;
        // Example: for 'My ''Q'' sheet'!$A$1 the text before the last '!' is 'My ''Q'' sheet'. Its
        // outer quotes are dropped and each doubled quote collapses, giving My 'Q' sheet. Input
        // with no '!' gives None.
        if ((position = input.lastIndexOf('!')) != -1) {
            input = input.substring(0, position);
            if (input.startsWith("'"))
                return new scala.Some<String>(input.substring(1, input.length() - 1).replace("''", "'"));
            else
                return new scala.Some<String>(input);
        } else
            return (scala.Option) scala.None$.MODULE$;
    }

    /**
     * Creates a new column field with provided name 
     * and a connection to the provided cell info
     */
    public static ColumnInfo createField(CellInfo columnCell, String columnName) {
        // The new field has no defined-name element, is visible and not dirty, and takes its part
        // from the cell's sheet.
        return new ColumnInfo(null, columnCell, columnName, columnCell.sheet, false, new HashSet<String>());
    }
    
    /**
     * Clones the specified defined name, appends the clone to the same parent
     * and assigns the specified name to it
     */
    public static Element cloneWithName(Element definedName, String newName) {

        XmlElements xmlElements = XmlElements.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;

        final Element newDefinedName = xmlElements.asElement(docxXmlUtils.asNode(definedName.cloneNode(true)));
        // The deep clone is appended at the end of the same parent, so the original keeps its
        // place and both elements exist afterwards.
        definedName.getParentNode().appendChild(newDefinedName);
        newDefinedName.setAttribute("name", newName);
        return newDefinedName;
        
    }
    
}
