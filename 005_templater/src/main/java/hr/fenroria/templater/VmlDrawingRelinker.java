/*
 * Copies the VML drawing behind one relationship of a copied sheet and points the relationship at
 * the copy.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class VmlDrawingRelinker extends AbstractFunction1<Element, Object> implements Serializable {
    private final WorkbookTemplater templater;
    private final WorkbookTemplater.SheetBundle bundle;

    @Override
    public final Object apply(Element element) {
        String attribute = element.getAttribute("Target");
        // lastIndexOf(47) finds the last '/', so ../drawings/vmlDrawing1.vml gives
        // vmlDrawing1.vml, and a Target without any slash is used whole.
        String substring = attribute.substring(attribute.lastIndexOf(47) + 1);
        Option find = this.templater.workbook.parts.find(new VmlPartNameMatcher(substring));
        if (!find.isEmpty()) {
            PackagePart vmlDrawing = (PackagePart) find.get();
            // The source VML document is placed in a new numbered part under xl/drawings with the
            // .vml extension. The Target then becomes that part's absolute path, its relationships
            // are copied, and the part is added to the bundle's list.
            PackagePart addNumberedPart = this.templater.workbook.addNumberedPart("xl/drawings", "vmlDrawing", RelationshipTypes.INSTANCE.vmlDrawingType, vmlDrawing.getDocument(), ".vml");
            element.setAttribute("Target", new StringBuilder().append("/").append(addNumberedPart.name).toString());
            this.templater.workbook.copyRelationships(addNumberedPart.name, vmlDrawing);
            return BoxesRunTime.boxToBoolean(this.bundle.vmlDrawings.add(addNumberedPart));
        }
        // If no part matches the file name, IllegalArgumentException is thrown naming it.
        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Unable to find vml: ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{substring})));
    }

    public VmlDrawingRelinker(WorkbookTemplater workbookTemplater, WorkbookTemplater.SheetBundle sheetBundle) {
        this.templater = workbookTemplater;
        this.bundle = sheetBundle;
    }
}
