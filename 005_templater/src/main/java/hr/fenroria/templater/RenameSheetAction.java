/*
 * Replaces the {{...}} part of a sheet's templated name with a given value, checks the result, and
 * then updates the DOM element, the writer and the shared scope to the new name. Special
 * characters in the value, an empty result, one longer than 31 characters, or a name the writer
 * already has each raise IllegalArgumentException before anything is changed.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RenameSheetAction extends AbstractFunction1<String, BoxedUnit> implements Serializable {
    private final SheetRenameScope renameScope;
    private final Element element;
    private final String defaultName;

    @Override
    public final BoxedUnit apply(String v1) {
        String nameValue = v1;
        // A non-empty defaultName takes precedence over the element's current name attribute as
        // the template to substitute into.
        String oldName = this.defaultName.isEmpty() ? this.element.getAttribute("name") : this.defaultName;
        // The value is checked against FileNameRules.invalidChars before substitution, so the
        // static parts of the old name are not checked here.
        if (DocxXmlUtils.INSTANCE.containsAnyChar(nameValue, FileNameRules.INSTANCE.invalidChars)) {
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Sheet names don't support special characters. Invalid value provided: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{nameValue})));
        }
        // the {{...}} placeholder in the sheet name is replaced by the provided value
        int i1 = oldName.indexOf("{{");
        int i2 = oldName.indexOf("}}");
        // Example: oldName "Report {{x}} Q1" with value "North" gives i1=7 and i2=10, so the
        // result is "Report " + "North" + " Q1" = "Report North Q1".
        String newName = new scala.collection.mutable.StringBuilder().append((Object) oldName.substring(0, i1)).append((Object) nameValue).append((Object) oldName.substring(i2 + 2)).toString();
        if (newName.isEmpty()) {
            throw new IllegalArgumentException("Sheet name can't be empty. Empty sheet name provided");
        } else if (newName.length() > 31) {
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Sheet name too long. Only names up to 31 chars are supported. Invalid value provided: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{newName})));
        } else if (this.renameScope.writer.sheetNames().contains(newName)) {
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Already exist sheet with same name. Sheet names must be unique. Invalid value provided: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{newName})));
        } else {
            // The name attribute is read before it is overwritten, so the writer and the scope are
            // told which sheet to rename; all three updates keep the old and new names in
            // agreement.
            String originalName = this.element.getAttribute("name");
            this.element.setAttribute("name", newName);
            this.renameScope.writer.renameSheet(originalName, newName);
            this.renameScope.this$0.scope.rename(originalName, newName);
        }
        return BoxedUnit.UNIT;
    }

    public RenameSheetAction(SheetRenameScope sheetRenameScope, Element element2, String defaultName2) {
        this.renameScope = sheetRenameScope;
        this.element = element2;
        this.defaultName = defaultName2;
    }
}
