/*
 * Copies each pivot table attached to a template sheet, with its pivot cache definition, into new
 * parts for a generated sheet. For each relationship the sheet's collector yields, it takes the
 * next cache id from the shared allocator and deep-clones the pivot and cache documents into fresh
 * parts. It then points the sheet relationship at the copy, links the copy to its cache, and
 * registers the cache in the workbook's pivotCaches list with the same id. Values that RelIds
 * reads from the cache root are passed to small helper objects, and the new parts are recorded on
 * the SheetPartInfo.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.MatchError;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

/**
 * Used as a one-argument function over (template sheet, part info) pairs; apply only forwards to
 * writePivotTable.
 */
final class PivotTableBuilder extends AbstractFunction1<Tuple2<TemplateSource, ImageContext.SheetPartInfo>, BoxedUnit> implements Serializable {
    private final SheetIterator sheetIterator;
    /**
     * Passed unchanged to each SheetNameApplier together with the cache's relationship id Option.
     */
    private final HashMap relationsByPart;

    public final void writePivotTable(Tuple2<TemplateSource, ImageContext.SheetPartInfo> tuple) {
        // A null pair skips the loop and reaches the MatchError at the end.
        if (tuple != null) {
            ImageContext imageContext = this.sheetIterator.imageContext;
            TemplateSource source = tuple._1();
            ImageContext.SheetPartInfo partInfo = tuple._2();
            HashMap relations = this.relationsByPart;
            ImageContext.SheetPartInfo info = partInfo;
            TemplateSource sheetSource = source;
            ImageContext ctx = imageContext;
            TemplateSource sheet = info.sheet;
            // If the sheet has no relationships part, the Option is empty, the list is empty and
            // the loop runs zero times.
            Iterator iterator = ((List) ctx.opcPackage.findRelationshipsPart(sheet.name).toList().flatMap(new ElementCollector(), List$.MODULE$.canBuildFrom())).iterator();
            while (iterator.hasNext()) {
                Element element = (Element) iterator.next();
                TableIdAllocator allocator;
                // Post-increment on the shared counter: this pivot uses the current value and the
                // next pivot gets the following one. For example, maxCacheId 3 gives cacheId 3 and
                // leaves 4 in the allocator.
                int previousCacheId = (allocator = ctx.resolver.tableIds).maxCacheId;
                allocator.maxCacheId++;
                int cacheId = previousCacheId;
                TemplateSource pivot = ctx.partFromElement("xl/pivotTables/", element, "pivot table");
                Option option = ctx.opcPackage.findRelationshipsPart(pivot.name);
                // Built before the check and used only to name the pivot part in the exception
                // message.
                RelationsNotFoundError error = new RelationsNotFoundError(pivot);
                Option option1 = option;
                if (option.isEmpty()) {
                    throw new IllegalArgumentException(new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"Can\'t find relations for ", ""})).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{error.part.name})));
                }
                TemplateSource relationsPart = (TemplateSource)option1.get();
                Template.DomUtil domUtil = Template.DomUtil.instance;
                DocxXmlUtils docxUtils = DocxXmlUtils.instance;
                ArrayList cacheDefs;
                // A pivot table's relationships part must contain exactly one relationship, the
                // cache definition. Zero or several relationships stop the whole run with an
                // IllegalArgumentException that reports the count.
                if ((cacheDefs = domUtil.childElements(relationsPart.getRootElement())).size() != 1) {
                    throw new IllegalArgumentException(new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"Expected 1 cache definition for pivot table. Found: ", ""})).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(cacheDefs.size())})));
                }
                TemplateNode.ListUtil listUtil = ((TemplateNode.ListUtil)null).INSTANCE;
                TextUtil textUtil = TextUtil.INSTANCE;
                // The single relationship element is resolved to the template's pivot cache
                // definition part.
                TemplateSource cacheSource = ctx.partFromElement("xl/pivotCache/", (Element)((TemplateNode.ListUtil)null).head(textUtil.identityList(cacheDefs)), "pivot cache");
                // Deep clones leave the template documents unchanged; each copy becomes a new part
                // under the given path prefix with the pivot content type.
                TemplateSource pivotTable = ctx.opcPackage.addXmlPart("xl/pivotTables/pivotTable", ContentTypes2.instance.pivotTableType, (Document)pivot.getDocument().cloneNode(true));
                TemplateSource cacheDef = ctx.opcPackage.addXmlPart("xl/pivotCache/pivotCacheDefinition", ContentTypes2.instance.pivotCacheDefType, (Document)cacheSource.getDocument().cloneNode(true));
                // Repoints the sheet's relationship from the template pivot to the copy, using the
                // new part name with a leading slash.
                element.setAttribute("Target", new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"/", ""})).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{pivotTable.name})));
                // This value must match the cacheId written on the workbook's pivotCache entry
                // below, or the pivot would not find its cache.
                pivotTable.getRootElement().setAttribute("cacheId", BoxesRunTime.boxToInteger(cacheId).toString());
                ctx.opcPackage.addRelationship(pivotTable.name, DocxUtils.PIVOT_CACHE_DEFINITION_REL_TYPE, cacheDef);
                NameResolver resolver = ctx.resolver;
                TemplateSource cacheDefRef = cacheDef;
                int cacheIdValue = cacheId;
                NameResolver resolverRef = resolver;
                // Relates the workbook part to the copied cache definition; the returned
                // relationship id becomes the r:id of the new pivotCache entry.
                String cacheRelId = resolver.workbook.addRelationship(resolverRef.workbookPart.name, DocxUtils.PIVOT_CACHE_DEFINITION_REL_TYPE, cacheDefRef);
                Element cacheEntry = resolverRef.workbookRoot.createElement("pivotCache");
                resolverRef.getPivotCaches().appendChild(cacheEntry);
                cacheEntry.setAttribute("cacheId", BoxesRunTime.boxToInteger(cacheIdValue).toString());
                cacheEntry.setAttribute("r:id", cacheRelId);
                Element cacheDefElement;
                // The copied definition keeps no r:id from the template, and saveData 0 with
                // refreshOnLoad 1 tell the spreadsheet application to rebuild the cache data when
                // the file is opened.
                if ((cacheDefElement = cacheDefRef.getRootElement()).hasAttribute("r:id")) {
                    cacheDefElement.removeAttribute("r:id");
                }
                cacheDefElement.setAttribute("saveData", "0");
                cacheDefElement.setAttribute("refreshOnLoad", "1");
                RelIds relIds = RelIds.instance;
                // Both update steps below depend on this Option; each step is skipped when any
                // Option it needs is empty.
                Option relId = RelIds.idOf(cacheDefRef.getRootElement());
                RelIds relIds2 = RelIds.instance;
                Option relIdOfId = RelIds.sheetNameOf(relId);
                SheetNameApplier applier = new SheetNameApplier(relations, relId);
                Option relIdOfIdCopy = relIdOfId;
                // The setter runs only when a sheet name and the applier's sheet element are both
                // present.
                if (!relIdOfId.isEmpty()) {
                    String sheetName = (String)relIdOfIdCopy.get();
                    Option sheetElementOpt = applier.sheetElement;
                    NameAttributeSetter setter = new NameAttributeSetter(applier, sheetName);
                    Option sheetElementCopy = sheetElementOpt;
                    if (!sheetElementOpt.isEmpty()) {
                        setter.setNameAttribute((Element)sheetElementCopy.get());
                        BoxedUnit unit = BoxedUnit.UNIT;
                    }
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
                RelIds relIds3 = RelIds.instance;
                Option targetOpt = RelIds.targetOf(relId);
                NameElementHandler nameHandler = new NameElementHandler(ctx, sheetSource, sheet, relId);
                Option targetCopy = targetOpt;
                // The writer runs only when both a target name and the id Option are present.
                if (!targetOpt.isEmpty()) {
                    String targetName = (String)targetCopy.get();
                    RelAttrWriter writer = new RelAttrWriter(nameHandler, targetName);
                    Option relIdCopy = relId;
                    if (!relId.isEmpty()) {
                        writer.write((Element)relIdCopy.get());
                        BoxedUnit unit = BoxedUnit.UNIT;
                    }
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
                // Recorded so that later steps on this generated sheet can reach the new pivot and
                // cache parts.
                info.pivotParts.add(pivotTable);
                info.cacheParts.add(cacheDef);
            }
            BoxedUnit unit = BoxedUnit.UNIT;
            return;
        }
        throw new MatchError(tuple);
    }

    @Override
    public final Object apply(Object v1) {
        // Unchecked cast: an argument that is not a Tuple2 fails with ClassCastException.
        this.writePivotTable((Tuple2<TemplateSource, ImageContext.SheetPartInfo>)((Tuple2)v1));
        return BoxedUnit.UNIT;
    }

    public PivotTableBuilder(SheetIterator sheetIterator, HashMap relationsByPart) {
        super();
        this.sheetIterator = sheetIterator;
        this.relationsByPart = relationsByPart;
    }
}
