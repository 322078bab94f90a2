/*
 * Tracks which chart parts in an OPC archive link to which embedded Excel workbooks, so template
 * data can be written into those workbooks. resolveChart follows a chart element's r:id to the
 * chart part, then the chart's externalData r:id to the workbook part. It wraps each workbook in
 * an EmbeddedWorkbook with its own Processor and records a TemplateSheet per referencing part and
 * relation id. relinkCharts hands chart elements to ChartRelinker, which copies chart and workbook
 * parts and registers the copies in the same three maps. commit finalizes dirty sheets, then
 * processes each registered workbook and writes its bytes back; workbooks added afterwards are
 * written only if commit runs again.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Function1;
import scala.Function3;
import scala.None$;
import scala.Option;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.sys.package$;

/**
 * Cached relationships between charts and
 * spreadsheets. Careful with data races.
 */
final class ChartPartProcessor {
    /**
     * Map key for a chart reference: the part that holds the reference plus the relationship id
     * used there. Equality and hashing both cover exactly these two fields, so a fresh PartID
     * built from the same values finds an existing map entry.
     */
    public static final class PartID implements Product, Serializable {
        private final TemplateSource part;
        private final String id;

        public final String productPrefix() {
            return "PartID";
        }

        public final int productArity() {
            return 2;
        }

        /**
         * Index 0 is the part and 1 the id; any other index throws IndexOutOfBoundsException whose
         * message is that index.
         */
        public final Object productElement(int index) {
            switch (index) {
                case 0:
                    return part;
                case 1:
                    return id;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
            }
        }

        public final scala.collection.Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof PartID;
        }

        @Override
        public final int hashCode() {
            // Computed from the product elements, so it agrees with equals: equal part and id give
            // equal hashes.
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                int isPartId;
                if (other instanceof PartID) {
                    isPartId = 1;
                } else {
                    isPartId = 0;
                }
                if (isPartId != 0) {
                    PartID that = (PartID) other;
                    TemplateSource thisPart = part;
                    TemplateSource thatPart = that.part;
                    int same;
                    if (thisPart == null ? thatPart == null : thisPart.equals(thatPart)) {
                        String thisId = this.id;
                        String thatId = that.id;
                        if ((thisId == null ? thatId == null : thisId.equals(thatId)) && that.canEqual(this)) {
                            same = 1;
                        } else {
                            same = 0;
                        }
                    } else {
                        same = 0;
                    }
                    if (same != 0) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public PartID(TemplateSource part, String id) {
            this.part = part;
            this.id = id;
            Product$class.$init$(this);
        }
    }

    /**
     * One embedded xlsx workbook, opened as its own OpcPackage with its own Processor; charts that
     * resolve to the same workbook path share one instance.
     */
    public static final class EmbeddedWorkbook {
        final TemplateSource part;
        private final ByteArrayInputStream bytes;
        private final OpcPackage archive;
        final Processor processor;

        // Runs the processor over the workbook and serializes the resulting archive.
        public final byte[] toBytes() {
            // Each call runs process again on the same archive; commit calls this once per stored
            // workbook.
            processor.process("");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            archive.writeTo(stream, (Option) None$.MODULE$);
            return stream.toByteArray();
        }

        public EmbeddedWorkbook(TemplateSource part, Function3<Object, String, String[], Object>[] functions, Pattern pattern, int pageSize, int rowSize,
                DocumentBuilderFactory documentBuilderFactory, TransformerFactory transformerFactory,
                Function1<Document, Option<ImageInfo>> imageLoader) {
            this.part = part;
            // The stream wraps the content array held at construction, so a new array assigned to
            // part.content later, as commit does, is not seen by this archive.
            bytes = new ByteArrayInputStream(part.content);
            archive = new OpcPackage(bytes, documentBuilderFactory, transformerFactory);
            // Functions, pattern, sizes and image loader come from the caller unchanged; this
            // processor's log goes to TemplateLog.nullLog.
            processor = new Processor(archive, functions, pattern, pageSize, rowSize, imageLoader, TemplateLog.nullLog, false);
        }
    }

    public ChartPartProcessor(String basePath, OpcPackage archive, Function3<Object, String, String[], Object>[] functions, Pattern pattern, int pageSize, int rowSize,
            Function1<Document, Option<ImageInfo>> imageLoader) {
        this.basePath = basePath;
        this.archive = archive;
        this.functions = functions;
        this.pattern = pattern;
        this.pageSize = pageSize;
        this.rowSize = rowSize;
        this.imageLoader = imageLoader;
        chartsByPart = new HashMap<>();
        targetsByPart = new HashMap<>();
        workbooksByTarget = new HashMap<>();
    }

    /**
     * Returns None when the element has no r:id, the relationship or chart part is missing, the
     * chart has no externalData child, or the externalData relationship cannot be resolved. It
     * throws when a workbook path is named but no part exists for it. On success, each call builds
     * a new TemplateSheet and replaces any earlier one under the same key.
     */
    public final Option<TemplateSheet> resolveChart(Element element, TemplateSource source) {
        try {
            if (element.hasAttribute("r:id")) {
                String relationId = element.getAttribute("r:id");
                Option relation;
                Option result;
                if ((relation = archive.findRelationship(source, relationId)) instanceof Some) {
                    Some relationSome = (Some) relation;
                    // The relationship's Target is resolved against the name of the part that
                    // holds the relationship.
                    String target = DocxUtils.resolveRelativePath(source.name, ((Element) relationSome.x()).getAttribute("Target"));
                    Option chartPart;
                    if ((chartPart = archive.findPart(target)) instanceof Some) {
                        Some chartSome = (Some) chartPart;
                        Element externalData = DocxXmlUtils.Children.firstChildNamed(((TemplateSource) chartSome.x()).getRootElement(), WordXmlNames.instance.externalData);
                        if (ElementChecks.isPresent(externalData)) {
                            // The key uses the referencing part, not the chart part, so the same
                            // chart referenced from two parts gets two entries.
                            PartID key = new PartID(source, relationId);
                            String workbookTarget;
                            EmbeddedWorkbook workbook;
                            // Reuses the workbook if this key already has a path and that path
                            // already has a workbook; otherwise it resolves the path from the
                            // externalData relationship.
                            if ((workbook = (workbookTarget = targetsByPart.get(key)) == null ? null : workbooksByTarget.get(workbookTarget)) == null) {
                                if (externalData.hasAttribute("r:id")) {
                                    String dataId = externalData.getAttribute("r:id");
                                    Option dataRelation;
                                    if ((dataRelation = archive.findRelationship((TemplateSource) chartSome.x(), dataId)).isDefined()) {
                                        String excelTarget = DocxUtils.resolveRelativePath(((TemplateSource) chartSome.x()).name,
                                                ((Element) dataRelation.get()).getAttribute("Target"));
                                        targetsByPart.put(key, excelTarget);
                                        // Example: two charts whose externalData both resolve to
                                        // the same workbook path get one EmbeddedWorkbook. The
                                        // second lookup hits this cache, so both sheets share one
                                        // Processor.
                                        if ((workbook = workbooksByTarget.get(excelTarget)) == null) {
                                            Option excelItem = archive.findPart(excelTarget);
                                            MissingExcelError missingExcel = new MissingExcelError(excelTarget);
                                            if (excelItem.isEmpty()) {
                                                // sys.error throws a RuntimeException with the
                                                // missing path in its message.
                                                throw package$.MODULE$.error("Unable to find Excel file: " + missingExcel.fileName);
                                            }
                                            TemplateSource excelPart = (TemplateSource) excelItem.get();
                                            workbook = new EmbeddedWorkbook(excelPart, functions, pattern, pageSize, rowSize, archive.documentBuilderFactory, archive.transformerFactory, imageLoader);
                                            workbooksByTarget.put(excelTarget, workbook);
                                        }
                                    }
                                }
                            }
                            Option sheetOption;
                            // workbook is still null when externalData has no r:id or its
                            // relationship is not found, and this yields None rather than an
                            // error.
                            if (workbook == null) {
                                sheetOption = (Option) None$.MODULE$;
                            } else {
                                // Every sheet for the same workbook receives that workbook's
                                // single processor instance.
                                TemplateSheet sheet = new TemplateSheet(element, (TemplateSource) chartSome.x(), ((TemplateSource) chartSome.x()).getDocument(), workbook.processor);
                                chartsByPart.put(key, sheet);
                                sheetOption = new Some(sheet);
                            }
                            result = sheetOption;
                        } else {
                            result = (Option) None$.MODULE$;
                        }
                    } else {
                        result = (Option) None$.MODULE$;
                    }
                } else {
                    result = (Option) None$.MODULE$;
                }
                return result;
            }
            return (Option) None$.MODULE$;
        } catch (Throwable thrown) {
            // Rethrows the caught Throwable unchanged, including checked exceptions, without
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Collects every node named chart under the given elements; ChartRelinker then copies each
     * cached chart and its workbook from src to dst.
     */
    public final void relinkCharts(ArrayList<Element> dstCharts, TemplateSource src, TemplateSource dst) {
        ArrayList chartNodes = new ArrayList<>();
        XmlNodeUtils.instance.collectByName(dstCharts, WordXmlNames.instance.chart, chartNodes);
        CollectionOps.Each.forEach(JavaCollections.asIterable(chartNodes), new ChartRelinker(this, src, dst));
    }

    /**
     * Every entry in workbooksByTarget is written back, including copies added by ChartRelinker. A
     * workbook shared by several charts is written only once, because it is stored once per path.
     */
    public final void commit() {
        CollectionOps.EachEntry.forEach(JavaCollections.asIterable(chartsByPart.entrySet()), new ChartFinalizer());
        Iterator iterator = workbooksByTarget.values().iterator();
        while (iterator.hasNext()) {
            EmbeddedWorkbook workbook = (EmbeddedWorkbook) iterator.next();
            workbook.part.content = workbook.toBytes();
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable propagate without a throws clause; the
     * return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Folder prefix under which ChartRelinker places copied charts (under /charts) and copied
     * workbooks (under /embeddings).
     */
    public final String basePath;
    public final OpcPackage archive;
    /**
     * Passed on, along with pattern, sizes and image loader, to every EmbeddedWorkbook's
     * Processor.
     */
    public final Function3<Object, String, String[], Object>[] functions;
    public final Pattern pattern;
    public final int pageSize;
    public final int rowSize;
    public final Function1<Document, Option<ImageInfo>> imageLoader;
    /**
     * One sheet for each resolved chart reference; commit's finalizer walks these entries.
     */
    public final HashMap<PartID, TemplateSheet> chartsByPart;
    /**
     * Workbook path for each chart reference; ChartRelinker reads it again when copying.
     */
    public final HashMap<PartID, String> targetsByPart;
    /**
     * One workbook per part path; commit serializes every entry.
     */
    public final HashMap<String, EmbeddedWorkbook> workbooksByTarget;
}
