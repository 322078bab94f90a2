/*
 * Copies a chart and its embedded workbook when a chart element is copied from one part to
 * another, then rewires relationships so the copy points at its own parts. For each element with a
 * sheet cached under the source part and its r:id, it copies the chart XML and points the element,
 * or the target part's relationship, at the copy. It then copies the workbook and rewrites the
 * copied chart's relationships: the matching xlsx target goes to the copied workbook, and xml
 * targets are copied too. The copy is registered in the owner's maps so that commit processes and
 * writes it. Elements without r:id or without a cached sheet are left alone.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.None$;
import scala.Option;
import scala.OptionAnonfunOrNullClosure;
import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Helper facade for re-linking between
 * charts and spreadsheets during copy operation
 */
final class ChartRelinker extends AbstractFunction1<Element, Object> implements Serializable {
    private final ChartPartProcessor owner;
    private final TemplateSource sourcePart;
    private final TemplateSource targetPart;

    @Override
    public final Object apply(Object v1) {
        try {
            Element element = (Element) v1;
            if (element.hasAttribute("r:id")) {
                String id = element.getAttribute("r:id");
                ChartPartProcessor.PartID key = new ChartPartProcessor.PartID(sourcePart, id);
                TemplateSheet chart;
                // Only charts resolved earlier by resolveChart for sourcePart are copied.
                if ((chart = owner.chartsByPart.get(key)) != null) {
                    Option rel = owner.archive.findRelationship(sourcePart, id);
                    MissingRelationError relationError = new MissingRelationError(id);
                    if (!rel.isEmpty()) {
                        Element relation = (Element) rel.get();
                        TemplateSource part = owner.archive.copyPart(
                                owner.basePath + "/charts",
                                "chart",
                                ContentTypes.instance.chartContentType,
                                chart.sheet);
                        String fileId;
                        // Reference comparison. When copying within one part, a new relationship
                        // is added and the element's r:id is changed, so the original relationship
                        // still points at the original chart. Across parts, the relationship with
                        // the same id in the target part is retargeted to the copy and the id is
                        // kept.
                        if (sourcePart == targetPart) {
                            String newId = owner.archive.addRelationship(targetPart.name, relation.getAttribute("Type"), part);
                            element.setAttribute("r:id", newId);
                            fileId = newId;
                        } else {
                            owner.archive.setRelationshipTarget(targetPart, id, "/" + part.name);
                            fileId = id;
                        }
                        // An entry exists here, because resolveChart puts a sheet into
                        // chartsByPart only after recording a path and finding a workbook for it.
                        String workbookTarget = owner.targetsByPart.get(key);
                        ChartPartProcessor.EmbeddedWorkbook workbook = owner.workbooksByTarget.get(workbookTarget);
                        TemplateSource excelPart = owner.archive.copyPart(
                                owner.basePath + "/embeddings",
                                "Excel",
                                ContentTypes.instance.excelContentType,
                                workbook.part);
                        Option lastSegment;
                        // Lowercased last path segment of the original workbook name; for example,
                        // word/embeddings/Sheet1.xlsx gives sheet1.xlsx, and an empty option falls
                        // back to null.
                        Option lowerName = !(lastSegment = Predef$.MODULE$.refArrayOps((Object[]) new StringOps(workbook.part.name).split('/'))
                                .lastOption()).isEmpty() ? new Some(((String) lastSegment.get()).toLowerCase())
                                : (Option) None$.MODULE$;
                        Predef.$less$colon$less conforms = Predef$.MODULE$.$conforms();
                        Function0 fallback = (Function0) new OptionAnonfunOrNullClosure(lowerName, conforms);
                        String excelName = (String) (!lowerName.isEmpty() ? lowerName.get() : fallback.apply());
                        Option relsPart;
                        // Walks the copied chart's relationships part if it has one; without it,
                        // only the workbook copy is registered.
                        if ((relsPart = owner.archive.findRelationshipsPart(part.name)) instanceof Some) {
                            Some rels = (Some) relsPart;
                            ArrayList list = DocxXmlUtils.Children.childElements(XmlNodeUtils.asNode((Node) ((TemplateSource) rels.x()).getRootElement()));
                            int i = 0;
                            while (i < list.size()) {
                                Element relElement = (Element) list.get(i);
                                i++;
                                String target;
                                // Both sides are lowercased, so the match ignores case. An xlsx
                                // target with a different file name is left unchanged, since it
                                // does not end in .xml either.
                                if ((target = relElement.getAttribute("Target").toLowerCase()).endsWith(".xlsx")) {
                                    Object lastName = Predef$.MODULE$.refArrayOps((Object[]) new StringOps(target).split('/')).last();
                                    if (lastName == null ? excelName == null : lastName.equals(excelName)) {
                                        relElement.setAttribute("Target", "/" + excelPart.name);
                                        continue;
                                    }
                                }
                                if (target.endsWith(".xml")) {
                                    // Each .xml target is looked up by name under basePath/charts
                                    // and copied with the content type of the matching override; a
                                    // missing part or override throws.
                                    String name = Base64Util.extractName(relElement.getAttribute("Target"));
                                    String itemName = owner.basePath + "/charts/" + name;
                                    Option item = owner.archive.findPart(itemName);
                                    MissingTargetError targetError = new MissingTargetError(itemName);
                                    if (!item.isEmpty()) {
                                        TemplateSource itemPart = (TemplateSource) item.get();
                                        String contentName = "/" + itemName;
                                        Option contentOverride = CollectionOps.Search.find(JavaCollections.asIterable((Collection) owner.archive.contentOverrides()), new CxClosure17(contentName));
                                        CxClosure18 missingContent = new CxClosure18(contentName);
                                        if (!contentOverride.isEmpty()) {
                                            OpcPackage.ContentOverride found = (OpcPackage.ContentOverride) contentOverride.get();
                                            TemplateSource copied = owner.archive.copyPart(
                                                    owner.basePath + "/charts",
                                                    name.substring(0, name.length() - 4), found.contentType, itemPart);
                                            relElement.setAttribute("Target", "/" + copied.name);
                                            continue;
                                        }
                                        throw new IllegalArgumentException("Unable to find content: " + missingContent.partName);
                                    }
                                    throw targetError.fail();
                                }
                            }
                        }
                        // The copy is keyed by the copied workbook part and the relationship id in
                        // use (new or kept), and its path is its own name.
                        owner.targetsByPart.put(new ChartPartProcessor.PartID(excelPart, fileId), excelPart.name);
                        ChartPartProcessor.EmbeddedWorkbook copy = new ChartPartProcessor.EmbeddedWorkbook(excelPart, owner.functions, owner.pattern, owner.pageSize, owner.rowSize,
                                owner.archive.documentBuilderFactory, owner.archive.transformerFactory, owner.imageLoader);
                        // A separate EmbeddedWorkbook over the copied bytes means the copy is
                        // processed on its own at commit; apply returns whatever the map
                        // previously held for that path.
                        return owner.workbooksByTarget.put(excelPart.name, copy);
                    }
                    throw relationError.fail();
                }
            }
            return BoxedUnit.UNIT;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ChartRelinker(ChartPartProcessor owner, TemplateSource src, TemplateSource dst) {
        this.owner = owner;
        this.sourcePart = src;
        this.targetPart = dst;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
