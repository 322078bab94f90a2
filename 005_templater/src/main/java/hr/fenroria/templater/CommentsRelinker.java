/*
 * Copies the comments part behind one relationship of a copied sheet into a new numbered part
 * under xl, points the relationship at it, copies its relationships and adds it to the bundle.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CommentsRelinker extends AbstractFunction1<Element, Object> implements Serializable {
    private final WorkbookTemplater templater;
    private final WorkbookTemplater.SheetBundle bundle;

    @Override
    public final Object apply(Element element) {
        // The source comments part is searched under the xl/ prefix by the Target's file name; if
        // it is missing, MissingTargetError throws with the word comments.
        PackagePart comments = this.templater.findSheetPartByTarget("xl/", element, "comments");
        PackagePart addNumberedPart = this.templater.workbook.addNumberedPart("xl", "comments", RelationshipTypes.INSTANCE.commentsType, comments.getDocument(), ".xml");
        element.setAttribute("Target", new StringBuilder().append("/").append(addNumberedPart.name).toString());
        this.templater.workbook.copyRelationships(addNumberedPart.name, comments);
        return BoxesRunTime.boxToBoolean(this.bundle.comments.add(addNumberedPart));
    }

    public CommentsRelinker(WorkbookTemplater workbookTemplater, WorkbookTemplater.SheetBundle sheetBundle) {
        this.templater = workbookTemplater;
        this.bundle = sheetBundle;
    }
}
