/*
 * Copies the drawing behind one relationship of a copied sheet, and every chart that drawing links
 * to, so the copied sheet points at its own drawing and charts.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.IndexedSeqLike;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.collection.mutable.HashSet;
import scala.runtime.AbstractFunction1;

final class DrawingRelinker extends AbstractFunction1<Element, HashSet<PackagePart>> implements Serializable {
    private final WorkbookTemplater templater;
    private final PackagePart newSheet;
    private final WorkbookTemplater.SheetBundle bundle;
    private final PackagePart sourceSheet;

    @Override
    public final HashSet<PackagePart> apply(Element element) {
        // Finds the source drawing under xl/drawings/ by the Target's file name, copies it into a
        // numbered part and points the sheet's relationship at the copy.
        PackagePart drawing = this.templater.findSheetPartByTarget("xl/drawings/", element, "drawing");
        PackagePart copy = this.templater.workbook.addNumberedPart("xl/drawings", "drawing", RelationshipTypes.INSTANCE.drawingType, drawing.getDocument(), ".xml");
        element.setAttribute("Target", new StringBuilder().append("/").append(copy.name).toString());
        this.templater.workbook.copyRelationships(copy.name, drawing);
        // Charts are handled only when findPart returns a part for the source drawing; in that
        // case one must also exist for the copy, or the call throws.
        Option find = this.templater.workbook.findPart(drawing.name);
        if (find.isDefined()) {
            Option find2 = this.templater.workbook.findPart(copy.name);
            if (find2.isEmpty()) {
                throw new IllegalArgumentException("Drawing relationship not created");
            }
            ArrayList copiedRelationships = XmlElements.childElements(((PackagePart) find2.get()).getDocument().getDocumentElement());
            ArrayBuffer originalRelationships = ListOps.toArrayBuffer(TextUtils.asArrayList(XmlElements.childElements(((PackagePart) find.get()).getDocument().getDocumentElement())));
            // Original and copied relationship elements are paired by position, relying on
            // copyRelationships keeping their order; zip stops at the shorter list.
            Iterator iterator = ((IndexedSeqLike) originalRelationships.zip(ListOps.toArrayBuffer(TextUtils.asArrayList(copiedRelationships)), ArrayBuffer$.MODULE$.canBuildFrom())).iterator();
            while (iterator.hasNext()) {
                Tuple2 tuple2 = (Tuple2) iterator.next();
                if (tuple2 == null) {
                    throw new MatchError(tuple2);
                }
                Element element2 = (Element) tuple2._1();
                Element element3 = (Element) tuple2._2();
                String type = element2.getAttribute("Type");
                String chartRelType = DocxXmlUtils.instance.chartRelType;
                // Only chart relationships are followed; relationships of other types stay as
                // copied.
                if (type == null ? chartRelType == null : type.equals(chartRelType)) {
                    String attribute = element2.getAttribute("Target");
                    // The chart is looked up as xl/charts/ plus the text after the Target's last
                    // '/', so ../charts/chart2.xml gives xl/charts/chart2.xml.
                    String chartName = new StringBuilder().append("xl/charts/").append(attribute.substring(attribute.lastIndexOf(47) + 1)).toString();
                    Option find3 = this.templater.workbook.parts.find(new NameEqualsPredicate(chartName));
                    if (find3.isEmpty()) {
                        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Can't find chart ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{attribute})));
                    }
                    PackagePart chart = (PackagePart) find3.get();
                    // The chart is copied and its relationships are copied. ChartXmlProcessor then
                    // processes the copy with both the source sheet and the new sheet, and the
                    // copied drawing's relationship is retargeted to it. The source drawing's
                    // relationships are only read.
                    PackagePart addNumberedPart = this.templater.workbook.addNumberedPart("xl/charts", "chart", RelationshipTypes.INSTANCE.chartType, chart.getDocument(), ".xml");
                    this.templater.workbook.copyRelationships(addNumberedPart.name, chart);
                    ChartXmlProcessor.processElements(addNumberedPart, this.templater.state, this.sourceSheet, this.newSheet);
                    this.bundle.charts.$plus$eq(addNumberedPart);
                    element3.setAttribute("Target", new StringBuilder().append("/").append(addNumberedPart.name).toString());
                }
            }
        }
        // Returns the bundle's drawings set after the drawing copy is added.
        return this.bundle.drawings.$plus$eq(copy);
    }

    public DrawingRelinker(WorkbookTemplater workbookTemplater, PackagePart packagePart, WorkbookTemplater.SheetBundle sheetBundle, PackagePart packagePart2) {
        this.templater = workbookTemplater;
        this.newSheet = packagePart;
        this.bundle = sheetBundle;
        this.sourceSheet = packagePart2;
    }
}
