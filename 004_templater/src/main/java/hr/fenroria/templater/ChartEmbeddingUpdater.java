/*
 * Gives a chart reference in the document its own copy of the chart part and its embedded
 * workbook. The element's relation id must map to a ChartDataBinder in renderer.partsById. For
 * such an element, apply mints a new id and writes a new chart part and a document relation for
 * it. It then clones the bytes of the old id's PartRenderer part into a new .xlsx part and
 * repoints the new chart's relation targets at copies. Last, it registers a PartRenderer under the
 * new id. All state it touches lives in the shared renderer: its package store, its relations and
 * its renderers map.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ChartEmbeddingUpdater extends AbstractFunction implements Mapper {
    /**
     * The shared renderer, whose packageReader, partsById and renderers map are read and changed
     * in place.
     */
    private final TemplateRenderer renderer;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        ChartEmbeddingUpdater chartEmbeddingUpdater = this;
        // Elements without the relation id attribute, or whose id has no binder, are left
        // unchanged and yield UnitValue.VALUE.
        if (element.hasAttribute(DomUtil$.MODULE$.relationIdAttr)) {
            String attribute = element.getAttribute(DomUtil$.MODULE$.relationIdAttr);
            ChartDataBinder chartDataBinder = chartEmbeddingUpdater.renderer.partsById.get(attribute);
            if (chartDataBinder != null) {
                // Copy the chart and its embedded workbook under a fresh relation id
                String stringBuilder = new StringAppender().append("R").append(UUID.randomUUID().toString().substring(4, 28).replace("-", "")).toString();
                // Looks up the document part's relation for the old id; if it is absent, the
                // exception from missingRelationFactory is thrown at the end instead.
                Optional findRelation = chartEmbeddingUpdater.renderer.packageReader.findRelation(chartEmbeddingUpdater.renderer.getDocumentPart(), attribute);
                MissingRelationFactory missingRelationFactory = new MissingRelationFactory(attribute);
                if (!findRelation.isEmpty()) {
                    Element element2 = (Element) findRelation.get();
                    Workbook workbook = chartEmbeddingUpdater.renderer.packageReader;
                    StringTemplate chartTemplate = new StringTemplate(NumberChecks$.listOf(new String[]{"word/charts/chart_", ".xml"}));
                    // The new chart part is named word/charts/chart_<newId>.xml, typed with
                    // chartContentType and built from the binder's sheet.
                    DocumentSource createPart = workbook.createPart(chartTemplate.format(NumberChecks$.listOf((Object) new Object[]{stringBuilder})), PartTypes$.MODULE$.chartContentType, chartDataBinder.sheet);
                    chartEmbeddingUpdater.renderer.packageReader.store.add(createPart);
                    // The relation from the document part to the new chart reuses the old
                    // relation's Type, so it is the same kind as the original but carries the new
                    // id.
                    chartEmbeddingUpdater.renderer.packageReader.addRelation(chartEmbeddingUpdater.renderer.getDocumentPart().systemId, element2.getAttribute("Type"), new StringAppender().append("/").append(createPart.systemId).toString(), stringBuilder);
                    // The PartRenderer registered under the old id; its part supplies the workbook
                    // bytes and the file name used below.
                    TemplateRenderer.PartRenderer partRenderer2 = chartEmbeddingUpdater.renderer.renderers.get(attribute);
                    // From here on the element refers to the new chart relation, not the original
                    // one.
                    element.setAttribute(DomUtil$.MODULE$.relationIdAttr, stringBuilder);
                    None$ none$ = None$.MODULE$;
                    StringTemplate excelTemplate = new StringTemplate(NumberChecks$.listOf(new String[]{"word/embeddings/Excel_", ".xlsx"}));
                    String createPartName = excelTemplate.format(NumberChecks$.listOf((Object) new Object[]{stringBuilder}));
                    // The byte array is cloned, so the copy and the original part do not share one
                    // array and later writes to either stay separate.
                    DocumentSource documentSource = new DocumentSource((Optional) none$, createPartName, (byte[]) partRenderer2.part.content.clone());
                    chartEmbeddingUpdater.renderer.packageReader.store.add(documentSource);
                    // The lower-cased last path segment of the original workbook's name, e.g.
                    // word/embeddings/Book1.xlsx gives book1.xlsx. When there is no segment, the
                    // value comes from optionalDefault instead.
                    Optional lastOption = NumberChecks$.arrayOps((Object[]) new Splitter(partRenderer2.part.systemId).split('/')).lastOption();
                    Optional lowerName = !lastOption.isEmpty()
                            ? new Box<>(((String) lastOption.get()).toLowerCase()) : None$.MODULE$;
                    TypeEvidence nullEvidence = NumberChecks$.MODULE$.nullEvidence;
                    StreamFactory optionalDefault = new AazClosure(nullEvidence);
                    String str = (String) (!lowerName.isEmpty() ? lowerName.get() : optionalDefault.create());
                    // Walks the child elements of the root of the part found under the new chart's
                    // name; if no part is found, no targets are rewritten.
                    Optional findPart = chartEmbeddingUpdater.renderer.packageReader.findPart(createPart.systemId);
                    if (findPart instanceof Box) {
                        Box box = (Box) findPart;
                        XmlNodes$ xmlNodes$ = XmlNodes$.MODULE$;
                        DomUtil$ domUtil$ = DomUtil$.MODULE$;
                        ArrayList children = XmlNodes$.childElements(DomUtil$.asNode((Node) ((DocumentSource) box.value).getRootElement()));
                        int i = 0;
                        while (i < children.size()) {
                            Element element3 = (Element) children.get(i);
                            i++;
                            // Target is lower-cased only for the suffix and name checks; the .xml
                            // branch re-reads the value in its original case.
                            String lowerCase = element3.getAttribute("Target").toLowerCase();
                            if (lowerCase.endsWith(".xlsx")) {
                                Object lastPart = NumberChecks$.arrayOps((Object[]) new Splitter(lowerCase).split('/')).lastOrNull();
                                // Only the .xlsx target whose file name equals the original
                                // workbook's name is redirected to the copy. Other .xlsx targets
                                // fall through, fail the .xml test and stay unchanged.
                                if (lastPart == null ? str == null : lastPart.equals(str)) {
                                    element3.setAttribute("Target", new StringAppender().append("/").append(documentSource.systemId).toString());
                                    continue;
                                }
                            }
                            if (lowerCase.endsWith(".xml")) {
                                String substring = element3.getAttribute("Target");
                                DomUtil$ domUtil$2 = DomUtil$.MODULE$;
                                // Each .xml target resolves to word/charts/<normalized target>.
                                // The part must exist in the store and have a content-type entry,
                                // or an IllegalArgumentException is thrown.
                                String normalizeTarget = DomUtil$.normalizeTarget(substring);
                                StringTemplate chartsTemplate = new StringTemplate(NumberChecks$.listOf(new String[]{"word/charts/", ""}));
                                String fileName = chartsTemplate.format(NumberChecks$.listOf((Object) new Object[]{normalizeTarget}));
                                Optional find = chartEmbeddingUpdater.renderer.packageReader.store.find(new PartNameFinder(fileName));
                                MissingPartFactory missingPartFactory = new MissingPartFactory(fileName);
                                if (!find.isEmpty()) {
                                    DocumentSource documentSource2 = (DocumentSource) find.get();
                                    Workbook workbook2 = chartEmbeddingUpdater.renderer.packageReader;
                                    String stringBuilder2 = new StringAppender().append("/").append(fileName).toString();
                                    CollectionOps$ collectionOps$ = CollectionOps$.MODULE$;
                                    Names$ names$ = Names$.MODULE$;
                                    Optional first = CollectionOps$.first(Names$.toSeq((Collection) workbook2.entries()), new ContentPartNameMatcher(stringBuilder2));
                                    MissingContentThrower contentNameHolder = new MissingContentThrower(stringBuilder2);
                                    if (!first.isEmpty()) {
                                        Workbook.ContentEntry contentEntry = (Workbook.ContentEntry) first.get();
                                        StringTemplate copyTemplate = new StringTemplate(NumberChecks$.listOf(new String[]{"word/charts/", "", ".xml"}));
                                        // The copy's name drops the last four characters (.xml)
                                        // and appends the new id, so colors1.xml with id R0123
                                        // becomes word/charts/colors1R0123.xml.
                                        DocumentSource createPart2 = chartEmbeddingUpdater.renderer.packageReader.createPart(copyTemplate.format(NumberChecks$.listOf((Object) new Object[]{normalizeTarget.substring(0, normalizeTarget.length() - 4), stringBuilder})), contentEntry.contentType, documentSource2);
                                        chartEmbeddingUpdater.renderer.packageReader.store.put(createPart2);
                                        element3.setAttribute("Target", new StringAppender().append("/").append(createPart2.systemId).toString());
                                        continue;
                                    }
                                    StringTemplate errorTemplate = new StringTemplate(NumberChecks$.listOf(new String[]{"Unable to find content: ", ""}));
                                    throw new IllegalArgumentException(errorTemplate.format(NumberChecks$.listOf((Object) new Object[]{contentNameHolder.name})));
                                }
                                throw missingPartFactory.create();
                            }
                        }
                    }
                    // Registers a PartRenderer for the workbook copy under the new id, using the
                    // renderer's converters, settings and mode, and returns the result of the
                    // map's put.
                    return chartEmbeddingUpdater.renderer.renderers.put(stringBuilder, new TemplateRenderer.PartRenderer(documentSource, chartEmbeddingUpdater.renderer.converters, chartEmbeddingUpdater.renderer.settings, chartEmbeddingUpdater.renderer.mode));
                }
                throw missingRelationFactory.create();
            }
        }
        return UnitValue.VALUE;
    }

    public ChartEmbeddingUpdater(TemplateRenderer templateRenderer) {
        this.renderer = templateRenderer;
    }
}
