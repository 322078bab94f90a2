/*
 * Renames a worksheet by substituting a value into the tag of its name template, then makes the
 * rest of the workbook follow the new name. The template is either the override string or the
 * element's current name attribute. The new name is checked for forbidden characters, emptiness,
 * the 31 character limit and clashes with existing sheet tables. Only after all checks pass are
 * the attribute and the text references in the sheet layout and in the touched cells rewritten, so
 * a rejected name leaves everything unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

// renames a sheet by filling the tag in its name template with the given value
final class SheetRenamer extends AbstractFunction1<String, BoxedUnit> implements Serializable {

    private final CellProcessor context;
    private final Element element;
    /**
     * When non-empty, this string is used as the name template in place of the element's name
     * attribute.
     */
    private final String nameOverride;

    @Override
    public final BoxedUnit apply(String newName) {

        final SheetRenamer self = this;

        String name = self.nameOverride.isEmpty() ? self.element.getAttribute("name") : self.nameOverride;
        // Only the substituted value is checked for forbidden characters; the literal text of the
        // template around the tag is not.
        if (TextUtil.containsAny(newName, Defaults.INSTANCE.invalidChars)) {
            throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Sheet names don't support special characters. Invalid value provided: ", ""}))
                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{newName})));

        }

        // allow both {{}} and << >> syntax
        int i = name.indexOf("{{");
        int j = name.indexOf("<<");

        int x = name.indexOf("}}");
        int y = name.indexOf(">>");

        // The text before the opening marker and after the closing marker is kept, and the whole
        // tag is replaced. For example, "Sales {{year}}" with "2020" gives i=6 and x=12, so the
        // result is "Sales " + "2020" + substring(14), which is "Sales 2020". The << >> form is
        // used only when {{ or }} is not found.
        scala.collection.mutable.StringBuilder sb = i != -1 && x != -1
                ? new scala.collection.mutable.StringBuilder().append(name.substring(0, i)).append(newName).append(name.substring(x + 2))
                : new scala.collection.mutable.StringBuilder().append(name.substring(0, j)).append(newName).append(name.substring(y + 2));

        String sheetName = sb.toString();

        if (sheetName.isEmpty())
            throw new IllegalArgumentException("Sheet name can't be empty. Empty sheet name provided");

        // The 31 character limit applies to the finished name, template text included, not just to
        // the substituted value.
        if (sheetName.length() > 31)
            throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Sheet name too long. Only names up to 31 chars are supported. Invalid value provided: ", ""}))
                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{sheetName})));


        // Uniqueness is checked against the sheet names already known to the sheet layout.
        if (self.context.sheetLayout.sheetTables().contains(sheetName))
            throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Already exist sheet with same name. Sheet names must be unique. Invalid value provided: ", ""}))
                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{sheetName})));

        // The old name is read from the attribute rather than from the override, because existing
        // references in the workbook use the current name.
        final String orig = self.element.getAttribute("name");
        self.element.setAttribute("name", sheetName);

        // Both stores are rewritten so that cell and table references keep pointing at the renamed
        // sheet.
        self.context.sheetLayout.replaceText(orig, sheetName);
        self.context.this$0.touchedCells.replaceText(orig, sheetName);

        return BoxedUnit.UNIT;
    }

    public SheetRenamer(CellProcessor processor, Element element, String nameOverride) {
        this.context = processor;
        this.element = element;
        this.nameOverride = nameOverride;
    }
}
