/*
 * Turns a Word package into a fillable template. The constructor walks every document part, plus
 * the custom XML renderers, and concatenates the text of runs, tag-bearing attributes, field
 * instructions, charts, notes and embedded chunks into one string per scan. It parses tags from
 * that string and files each match as an OutputSink in tagMap, an insertion-ordered map from tag
 * name to a queue. Replace calls consume sinks from those queues. Resize calls duplicate or remove
 * XML ranges such as paragraphs, list items, table rows, content controls, sections or embedded
 * documents, then rescan the copies so the new sinks join the same queues. Scratch collections
 * (buffer, scanned, textNodes, selected, filtered, rowBuffer) are reused by many methods, and
 * tagNames/tagCount must be refreshed whenever tagMap changes size.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

final class DocumentTemplater implements Templater {
    /**
     * Zero-length array used both as the toArray type hint and as the "nothing found" metadata
     * result; being empty, the shared instance cannot be altered by callers.
     */
    private static final String[] EMPTY = new String[0];
    /**
     * Package-level state shared with every clone built by the private constructor, so parts,
     * relationships and embedded renderers are common to all templaters.
     */
    public final DocxTemplater docx;
    /**
     * Applied in array order by invoke, each invoker receiving the previous one's output.
     */
    private final Invoker[] invokers;
    private final Pattern pattern;
    private final DocumentFactory.CancellationToken cancellationToken;
    /**
     * Checked through TagParser.checkResizeLimit only when a resize asks for more than one copy.
     */
    private final int resizeLimit;
    private final Recorder recorder;
    /**
     * Snapshot of tagMap's keys returned by tags(); it is rebuilt (not mutated) whenever
     * tagMap.size() differs from tagCount.
     */
    private String[] tagNames = DocumentTemplater.EMPTY;
    /**
     * Size of tagMap when tagNames was last rebuilt; comparing it to the current size is how every
     * mutating method decides to rebuild the snapshot.
     */
    private int tagCount;
    /**
     * Keys stay in first-seen order; each queue holds the sinks of one tag name, and a key is
     * removed once its queue becomes empty.
     */
    private final LinkedHashMap<String, TagQueue<OutputSink>> tagMap = new LinkedHashMap<>();
    /**
     * Scratch builder shared by scan, scanXml, resizeText, resizeXml, OutputSink.create and
     * buildRangeMarkers; each user resets its length first, so its content is only valid until the
     * next such call.
     */
    private final StringBuilder buffer = new StringBuilder(4096);
    /**
     * Counter behind nextId; it only grows, so every generated context prefix is unique within one
     * templater.
     */
    private int counter = 0;
    /**
     * Element holding the first table-of-contents field found during a top-level scan; null until
     * found and reset when a removal swallows it.
     */
    private XmlElement tocEntry = null;
    /**
     * Body element where the contents region is judged to end; resizeSections drops body children
     * up to and including it when picking ranges to copy.
     */
    private XmlElement firstPage = null;
    /**
     * Last PAGEREF instruction, or tocEntry itself; MatchCollector ignores document tags that lie
     * before it and outside it.
     */
    private XmlElement lastPage = null;
    /**
     * PAGEREF instruction elements met after tocEntry during top-level scans; only the last one is
     * used to find the end of the contents.
     */
    private final ArrayList<XmlElement> pageRefs = new ArrayList<>(0);
    /**
     * Counts scan calls so that cancellation is polled on every 1024th call rather than on each
     * one.
     */
    private int scanCount = 0;
    /**
     * Elements whose names are in WordmlNames.inlineTags, gathered in descendant order at the
     * start of each scan.
     */
    private final ArrayList<XmlElement> scanned = new ArrayList<>(512);
    /**
     * Nodes whose text was appended to buffer, in the same order as the text pieces; this is the
     * node list handed to the collector.
     */
    private final ArrayList<XmlElement> textNodes = new ArrayList<>(512);
    /**
     * Feature flags are only ever switched on (ORed in refresh) and let resize skip computing sets
     * that would be empty.
     */
    private boolean hasCharts;
    private boolean hasEmbedded;
    private boolean hasContentControls;
    private boolean hasParagraphs;
    /**
     * Single visitor reused by every collect call; setScope must run before each
     * TagParser.collectTags call.
     */
    private final MatchCollector collector = new MatchCollector();
    /**
     * lastTag and lastQueue cache the last lookup of getMetadata(tag, index), so repeated index
     * scans over one tag avoid map lookups.
     */
    private String lastTag = "";
    private TagQueue<OutputSink> lastQueue = null;
    /**
     * Filled by TagParser.takeNamed or takeAtPositions with the sinks a resize works on; later
     * steps may shrink it as categories are handled.
     */
    private final ArrayList<OutputSink> selected = new ArrayList<>(16);
    private final ArrayList<XmlElement> rowBuffer = new ArrayList<>(16);
    private final ArrayList<OutputSink> filtered = new ArrayList<>(16);
    /**
     * Per-table cache of "has a vertical-merge descendant"; only written when a row range spans
     * more than one row.
     */
    private final HashMap<XmlElement, Boolean> mergedTables = new HashMap<>();
    /**
     * Scratch set of elements, with their descendants, being removed by removeElements.
     */
    private final HashSet<XmlElement> removedNodes = new HashSet<>();
    /**
     * Shared empty sets used when a feature flag is off, so the later size sums and checks see
     * zero without building a set.
     */
    private static final LinkedHashSet<XmlElement> EMPTY_ELEMENTS = new LinkedHashSet<>();
    private static final LinkedHashSet<ChartDataBinder> EMPTY_CHARTS = new LinkedHashSet<>();
    private static final LinkedHashSet<TemplateRenderer.ByteRenderer> EMPTY_TEXTS = new LinkedHashSet<>();
    private static final LinkedHashSet<TemplateRenderer.EmbeddedXmlRenderer> EMPTY_XMLS = new LinkedHashSet<>();
    private static final LinkedHashSet<TemplateRenderer.DocumentRenderer> EMPTY_DOCUMENTS = new LinkedHashSet<>();
    /**
     * Orders elements by position in the document; used to sort rows and sinks by their row.
     */
    private static final Comparator<XmlElement> DOCUMENT_ORDER = (x, y) -> x.compareDocumentOrder(y);

    /**
     * Returns "1", "2", ... on successive calls; callers prepend "_ci:r:" or "_ci:s:" to build
     * unique context names.
     */
    private String nextId() {
        counter++;
        return Integer.toString(counter);
    }

    /**
     * Builds the package templater, scans every part's tree as a top-level scan (markers null,
     * which enables contents detection), then the custom XML and its properties. refresh must come
     * last because the feature flags are derived from all sinks collected by those scans.
     */
    public DocumentTemplater(OpcPackage opcPackage, Invoker[] invokers, Pattern pattern, int resizeLimit, int styleTag,
            Function<Document, ImageInfo> imageInfoFunction, Map<String, EncoderOptions> encoderMap, Recorder recorder) {
        docx = new DocxTemplater(opcPackage, invokers, pattern, resizeLimit, styleTag, imageInfoFunction, encoderMap);
        this.invokers = invokers;
        this.pattern = pattern;
        cancellationToken = opcPackage.cancellationToken;
        this.resizeLimit = resizeLimit;
        this.recorder = recorder;
        // Each part is scanned on its own so that every collected sink records the DocumentEntry
        // it came from.
        for (DocumentEntry entry : docx.parts) {
            ArrayList<XmlElement> list = new ArrayList<>(1);
            list.add(entry.getTree());
            scan(list, null, entry, null, null);
        }
        scanXml(docx.extendedProps);
        scanXml(docx.coreProps);
        refresh();
    }

    /**
     * Used only by clone: the new templater shares docx and settings but starts with an empty
     * tagMap and no contents state; clone fills it by scanning that copy's rendered pages and then
     * calling refresh.
     */
    private DocumentTemplater(DocumentTemplater original, Recorder recorder) {
        docx = original.docx;
        invokers = original.invokers;
        pattern = original.pattern;
        cancellationToken = original.cancellationToken;
        resizeLimit = original.resizeLimit;
        this.recorder = recorder;
    }

    /**
     * Sets the feature flags from every sink currently queued and rebuilds the tag snapshot; flags
     * already set stay set even if the sinks that caused them are gone.
     */
    private void refresh() {
        for (TagQueue<OutputSink> tagQueue : tagMap.values()) {
            // refreshNames lets each queue rebuild the names array that getMetadata(tag, true)
            // returns.
            tagQueue.refreshNames();
            for (OutputSink outputSink : tagQueue.asList()) {
                hasCharts = hasCharts || outputSink.node.simpleField != null;
                hasEmbedded = hasEmbedded || outputSink.node.complexField != null || outputSink.node.hyperlink != null
                        || outputSink.node.bookmark != null || outputSink.xmlSource != null;
                hasContentControls = hasContentControls || outputSink.node.contentControl != null;
                hasParagraphs = hasParagraphs || outputSink.node.isParagraphLike;
            }
        }
        tagNames = tagMap.keySet().toArray(EMPTY);
        tagCount = tagMap.size();
    }

    /**
     * Gathers the searchable elements under roots, builds the combined text and the node list,
     * updates contents bounds on top-level scans, and passes everything to collect. names
     * restricts which tags keep their own context, markers is null for a top-level scan and
     * non-null for copies, and created receives new sinks when given.
     */
    private void scan(ArrayList<XmlElement> roots, HashSet<String> names, DocumentEntry documentEntry, String[] markers,
            ArrayList<OutputSink> created) {
        // Polling cancellation once per 1024 calls keeps the check cheap during large resizes that
        // rescan many copies.
        if (++scanCount == 1024) {
            cancellationToken.throwIfCancellationRequested();
            scanCount = 0;
        }
        // Both scratch lists are cleared here; anything a previous scan left in them is discarded,
        // which is safe because collect at the end consumes them before scan returns.
        this.scanned.clear();
        this.textNodes.clear();
        for (XmlElement root : roots) {
            // Descendant order is kept, so the combined text reads in document order.
            root.forEachDescendant(element -> {
                if (WordmlNames.inlineTags.contains(element.name)) {
                    this.scanned.add(element);
                }
            });
        }
        ArrayList<XmlElement> found = this.scanned;
        ArrayList<XmlElement> nodes = this.textNodes;
        // Text pieces and nodes are appended in step: each piece added to builder has its matching
        // node added to nodes in the same order, and collect hands both to the tag parser.
        StringBuilder builder = this.buffer;
        builder.setLength(0);
        for (int i = 0; i < found.size(); i++) {
            XmlElement xmlElement = found.get(i);
            InternedKey name = xmlElement.name;
            // Plain run text is always added, whether or not it contains a tag opener, since a tag
            // may be split across several runs.
            if (WordmlNames.textTag.equals(name)) {
                builder.append(xmlElement.text);
                nodes.add(xmlElement);
            } else if (WordmlNames.hyperlinkTag.equals(name)) {
                if (xmlElement.hasAttribute(XmlUtils.relationshipId)) {
                    String relationshipId = xmlElement.getAttributeValue(XmlUtils.relationshipId);
                    XmlElement relationship = docx.hyperlinks.get(relationshipId);
                    String target = relationship != null ? relationship.getAttributeValue(OpcPackage.targetAttribute) : null;
                    String decoded;
                    if (target != null && ParsedTag.hasEncodedTag(target)
                            && TagParser.containsTagOpener(decoded = ParsedTag.percentDecode(target), pattern)) {
                        builder.append(decoded);
                        // The relationship is looked up again by id when the value arrives, and
                        // nothing is written if that id is no longer mapped; the value is
                        // URI-encoded before being stored as the target.
                        nodes.add(new ForwardingTemplateNode(xmlElement, name, decoded, value -> {
                            DocxTemplater owner = this.docx;
                            XmlElement current;
                            if ((current = owner.hyperlinks.get(relationshipId)) != null) {
                                String resolved = XmlUtils.encodeUri(value, owner.buffer);
                                current.setAttribute(OpcPackage.targetAttribute, resolved);
                            }
                        }, ForwardingTemplateNode.NO_OP));
                    }
                }
                addAttribute(nodes, builder, xmlElement, WordmlNames.tooltipAttr, name);
            } else if ((WordmlNames.instructionTextTag.equals(name) || WordmlNames.simpleFieldTag.equals(name))
                    && xmlElement.text != null && xmlElement.text.startsWith(" HYPERLINK ")) {
                String decoded = ParsedTag.percentDecode(xmlElement.text);
                if (TagParser.containsTagOpener(decoded, pattern)) {
                    builder.append(decoded);
                    nodes.add(new ForwardingTemplateNode(xmlElement, name, decoded, value -> xmlElement.setText(value),
                            ForwardingTemplateNode.NO_OP));
                } else if (TagParser.containsTagOpener(xmlElement.text, pattern)) {
                    builder.append(xmlElement.text);
                    nodes.add(new ForwardingTemplateNode(xmlElement, name, xmlElement.text, value -> xmlElement.setText(value),
                            ForwardingTemplateNode.NO_OP));
                } else {
                    builder.append(xmlElement.text);
                    nodes.add(xmlElement);
                }
                // Only the first table of contents in a top-level scan is recorded; tocEntry
                // becomes the element third from the end of the parent's ancestor list, so more
                // than two ancestors are required.
                if (markers == null && tocEntry == null && xmlElement.text.startsWith(" TOC ") && xmlElement.parent != null) {
                    ArrayList<XmlElement> ancestors = xmlElement.parent.getAncestors();
                    if (ancestors.size() > 2) {
                        tocEntry = ancestors.get(ancestors.size() - 3);
                    }
                } else {
                    XmlElement link;
                    // A PAGEREF is counted only after a contents field was found, and only when
                    // its run sits in a hyperlink with a non-empty anchor or when the next element
                    // named like tocEntry after it is tocEntry itself.
                    if (markers == null && tocEntry != null && xmlElement.text.startsWith(" PAGEREF ") && xmlElement.parent != null
                            && ((link = xmlElement.parent.parent) != null && WordmlNames.hyperlinkTag.equals(link.name)
                                    && link.getAttributeValue(WordmlNames.anchorAttr).length() > 0
                                    || XmlUtils.findFollowing(xmlElement, tocEntry.name) == tocEntry)) {
                        pageRefs.add(xmlElement);
                    }
                }
            } else if (WordmlNames.simpleFieldTag.equals(name)) {
                addAttribute(nodes, builder, xmlElement, WordmlNames.instructionTag, name);
            } else if (WordmlNames.instructionTextTag.equals(name)) {
                builder.append(xmlElement.text);
                nodes.add(xmlElement);
                if (markers == null && tocEntry == null && xmlElement.text.startsWith(" TOC ") && xmlElement.parent != null) {
                    ArrayList<XmlElement> ancestors = xmlElement.parent.getAncestors();
                    if (ancestors.size() > 2) {
                        tocEntry = ancestors.get(ancestors.size() - 3);
                    }
                } else {
                    XmlElement link;
                    if (markers == null && tocEntry != null && xmlElement.text.startsWith(" PAGEREF ") && xmlElement.parent != null
                            && ((link = xmlElement.parent.parent) != null && WordmlNames.hyperlinkTag.equals(link.name)
                                    && link.getAttributeValue(WordmlNames.anchorAttr).length() > 0
                                    || XmlUtils.findFollowing(xmlElement, tocEntry.name) == tocEntry)) {
                        pageRefs.add(xmlElement);
                    }
                }
            } else if (ChartSeriesTemplate.chartNs.equals(name) || ChartSeriesTemplate.chartExNs.equals(name)) {
                ChartDataBinder chartBinder = docx.headerFooterWriter.bindChart(xmlElement, docx.documentPart);
                if (chartBinder != null) {
                    SpreadsheetTemplater template = chartBinder.dataSource;
                    for (String tag : template.tags()) {
                        for (TagBinding tagBinding : template.entries(tag).asList()) {
                            builder.append(tagBinding.tag.raw);
                            nodes.add(new ValueNode(xmlElement, name, tagBinding.tag.raw, value -> tagBinding.replace(value),
                                    ForwardingTemplateNode.NO_OP, chartBinder));
                        }
                    }
                }
            } else if (WordmlNames.docPrTag.equals(name)) {
                // The drawing description is exposed under the custom image node name, so a tag
                // placed there is handled as an image.
                addAttribute(nodes, builder, xmlElement, WordmlNames.descrAttr, XmlUtils.customImageElement);
            } else if (WordmlNames.vmlTextPathTag.equals(name)) {
                addAttribute(nodes, builder, xmlElement, WordmlNames.stringTag, name);
            } else if (WordmlNames.vmlShapeTag.equals(name)) {
                addAttribute(nodes, builder, xmlElement, WordmlNames.altAttr, name);
            } else if (WordmlNames.footnoteReferenceTag.equals(name)) {
                // Footnote and endnote references pull in the referenced note's text; addSequence
                // ignores notes that are missing or hold no tag.
                addSequence(nodes, builder, xmlElement, docx.findEntryA(xmlElement));
            } else if (WordmlNames.endnoteReferenceTag.equals(name)) {
                addSequence(nodes, builder, xmlElement, docx.findEntryB(xmlElement));
            } else if (WordmlNames.aliasTag.equals(name) || WordmlNames.tagTag.equals(name)) {
                addAttribute(nodes, builder, xmlElement, WordmlNames.valueAttr, name);
            } else if (WordmlNames.listItemTag.equals(name)) {
                addAttribute(nodes, builder, xmlElement, WordmlNames.valueTag, name);
                addAttribute(nodes, builder, xmlElement, WordmlNames.displayTextTag, name);
            } else if (WordmlNames.altChunkTag.equals(name)) {
                // embedded chunk of another document, registered once per relationship
                String relationshipId;
                TemplateRenderer source;
                // The source is built only the first time a relationship id is seen, because it is
                // then stored in docx.embeddedFiles; an empty id, a repeated id, a missing part or
                // an unknown extension all leave source null and add no nodes.
                if (!(relationshipId = xmlElement.getAttributeValue(XmlUtils.relationshipId)).isEmpty()
                        && !docx.embeddedFiles.containsKey(relationshipId)) {
                    XmlElement relationship = docx.opcPackage.findRelationship(docx.documentPart, relationshipId);
                    String path;
                    String extension = Utils.getExtension(path = XmlUtils.resolveRelativePath(docx.documentPart.path,
                            relationship.getAttributeValue(OpcPackage.targetAttribute))).toLowerCase(Locale.ROOT);
                    DocumentEntry part;
                    if ((part = docx.opcPackage.getPart(path, false)) != null) {
                        if (".txt".equals(extension) || ".html".equals(extension) || ".htm".equals(extension)) {
                            TemplateRenderer.ByteRenderer renderer = new TemplateRenderer.ByteRenderer(xmlElement, part,
                                    docx.tagRules, docx.pattern, docx.opcPackage.cancellationToken,
                                    docx.maxWidth, docx.maxHeight, TemplateLog.noOpRecorder);
                            docx.embeddedFiles.put(relationshipId, renderer);
                            source = renderer;
                        } else if (".xml".equals(extension)) {
                            TemplateRenderer.EmbeddedXmlRenderer renderer = new TemplateRenderer.EmbeddedXmlRenderer(
                                    xmlElement, part, docx.tagRules, docx.pattern, docx.opcPackage,
                                    docx.maxWidth, docx.maxHeight, TemplateLog.noOpRecorder);
                            docx.embeddedFiles.put(relationshipId, renderer);
                            source = renderer;
                        } else if (".docx".equals(extension) || ".docm".equals(extension)) {
                            TemplateRenderer.DocumentRenderer renderer = new TemplateRenderer.DocumentRenderer(
                                    xmlElement, part, docx.tagRules, docx.pattern, docx.opcPackage,
                                    docx.maxWidth, docx.maxHeight, docx.imageInfoReader, docx.fieldValues);
                            docx.embeddedFiles.put(relationshipId, renderer);
                            source = renderer;
                        } else {
                            source = null;
                        }
                    } else {
                        source = null;
                    }
                } else {
                    source = null;
                }
                // A null source fails every instanceof test, so only freshly registered chunks
                // expose their tags here.
                if (source instanceof TemplateRenderer.ByteRenderer) {
                    TemplateRenderer.ByteRenderer renderer = (TemplateRenderer.ByteRenderer) source;
                    for (String tag : renderer.engine.tags()) {
                        for (TemplateSlot placeholder : renderer.engine.tagsByName.get(tag).asList()) {
                            builder.append(placeholder.element.raw);
                            // Each placeholder gets its own PendingValue, so a value replaces
                            // exactly that placeholder in the text or HTML chunk.
                            TemplateRenderer.PendingValue pendingValue = new TemplateRenderer.PendingValue(renderer, placeholder);
                            nodes.add(new ValueNode(xmlElement, name, placeholder.element.raw, value -> pendingValue.complete(value),
                                    null, pendingValue));
                        }
                    }
                } else if (source instanceof TemplateRenderer.EmbeddedXmlRenderer) {
                    TemplateRenderer.EmbeddedXmlRenderer renderer = (TemplateRenderer.EmbeddedXmlRenderer) source;
                    for (String tag : renderer.engine.tags()) {
                        for (Placeholder placeholder : renderer.engine.tagGroups.get(tag).asList()) {
                            builder.append(placeholder.spec.raw);
                            TemplateRenderer.PendingJob pendingJob = new TemplateRenderer.PendingJob(renderer, placeholder);
                            // Values for XML chunk placeholders are handed to a PendingJob that
                            // completes the placeholder in the embedded XML templater.
                            nodes.add(new ValueNode(xmlElement, name, placeholder.spec.raw, pendingJob::complete, null, pendingJob));
                        }
                    }
                } else if (source instanceof TemplateRenderer.DocumentRenderer) {
                    TemplateRenderer.DocumentRenderer renderer = (TemplateRenderer.DocumentRenderer) source;
                    for (String tag : renderer.engine.tags()) {
                        for (OutputSink sink : renderer.engine.tagMap.get(tag).asList()) {
                            builder.append(sink.tag.raw);
                            TemplateRenderer.RenderResult renderResult = new TemplateRenderer.RenderResult(renderer, sink);
                            // Values for a nested document go straight to the nested templater's
                            // own sink.
                            nodes.add(new ValueNode(xmlElement, name, sink.tag.raw, renderResult.sink::replace, null, renderResult));
                        }
                    }
                }
            }
        }
        // locate where the table of contents ends so tags inside it are skipped
        if (markers == null && tocEntry != null && firstPage == null) {
            XmlElement start = tocEntry;
            XmlElement last = tocEntry;
            if (pageRefs.size() > 0) {
                XmlElement lastRef = pageRefs.get(pageRefs.size() - 1);
                ArrayList<XmlElement> ancestors = lastRef.getAncestors();
                if (ancestors.size() > 2) {
                    start = ancestors.get(ancestors.size() - 3);
                }
                last = lastRef;
            }
            // When start has no next sibling, the contents region is taken to end at start itself.
            firstPage = start.getNextSibling();
            if (firstPage == null) {
                firstPage = start;
            }
            XmlElement next;
            // Walks the following paragraphs looking for the end of the contents. A paragraph
            // carrying section properties, a run starting with a field "end" character, or a page
            // break becomes firstPage. A run with text stops the walk without moving firstPage.
            // For example, with an empty P1 followed by P2 that holds a field end, firstPage moves
            // to P2.
            for (XmlElement paragraph = firstPage; paragraph != null && WordmlNames.paragraphTag.equals(paragraph.name);
                    paragraph = next) {
                next = paragraph.getNextSibling();
                XmlElement firstChild;
                if ((firstChild = paragraph.getFirstChild()) != null && WordmlNames.paragraphPropertiesTag.equals(firstChild.name)
                        && firstChild.getChild(WordmlNames.sectionPropertiesTag) != null) {
                    firstPage = paragraph;
                    next = null;
                }
                for (XmlElement run : paragraph.getChildrenNamed(WordmlNames.runTag)) {
                    XmlElement runChild;
                    if ((runChild = run.getFirstChild()) != null && WordmlNames.fieldCharTag.equals(runChild.name)) {
                        if ("end".equals(runChild.getAttributeValue(WordmlNames.fieldCharTypeAttr))) {
                            firstPage = paragraph;
                            next = null;
                            break;
                        }
                    } else if (runChild != null && WordmlNames.breakTag.equals(runChild.name)
                            && "page".equals(runChild.getAttributeValue(WordmlNames.typeAttr))) {
                        firstPage = paragraph;
                        next = null;
                        break;
                    }
                    if (run.getChild(WordmlNames.textTag) != null) {
                        next = null;
                        break;
                    }
                }
            }
            // lastPage is what MatchCollector compares against to skip tags that belong to the
            // contents.
            lastPage = last;
        }
        // Hands the combined text and node list to the parser; the scratch lists are reused by the
        // next scan, so this must stay the last step.
        collect(documentEntry, names, markers, nodes, builder.toString(), created);
    }

    /**
     * Exposes the tags of a custom XML renderer as value nodes owned by the body; renderers that
     * are null or hold no tags add nothing. The scan counts as top-level (markers null) and
     * records no created sinks.
     */
    private void scanXml(TemplateRenderer.EmbeddedXmlRenderer renderer) {
        if (renderer != null && !renderer.tags.isEmpty()) {
            ArrayList<XmlElement> found = this.scanned;
            found.clear();
            StringBuilder builder = this.buffer;
            builder.setLength(0);
            for (String tag : renderer.engine.tags()) {
                for (Placeholder placeholder : renderer.engine.tagGroups.get(tag).asList()) {
                    builder.append(placeholder.spec.raw);
                    TemplateRenderer.PendingJob pendingJob = new TemplateRenderer.PendingJob(renderer, placeholder);
                    // Every placeholder is represented by a synthetic node named
                    // EmbeddedXmlRenderer.TAG and attached to docx.bodyElement, since the XML has no
                    // element in the document tree.
                    found.add(new ValueNode(docx.bodyElement, TemplateRenderer.EmbeddedXmlRenderer.TAG, placeholder.spec.raw,
                            pendingJob::complete, null, pendingJob));
                }
            }
            collect(renderer.entry, null, null, found, builder.toString(), null);
        }
    }

    /**
     * Adds a footnote or endnote only when its text has a tag opener. Replacement calls
     * XmlUtils.replaceInRuns with the entry's text as read at replacement time, so a second
     * replacement works on the text already changed by the first.
     */
    private void addSequence(ArrayList<XmlElement> list, StringBuilder sb, XmlElement xmlElement, DocxTemplater.SeqEntry seqEntry) {
        if (seqEntry == null) {
            return;
        }
        String text;
        if (!TagParser.containsTagOpener(text = seqEntry.getText(), pattern)) {
            return;
        }
        sb.append(text);
        list.add(new ValueNode<>(xmlElement, xmlElement.name, text,
                s -> XmlUtils.replaceInRuns(seqEntry.texts, seqEntry.getText(), s, true, buffer),
                ForwardingTemplateNode.NO_OP, seqEntry));
    }

    /**
     * Exposes one attribute value as a template node when the attribute exists and contains a tag
     * opener; replacement overwrites that attribute. nodeName lets callers tag the node with a
     * different name than the element.
     */
    private void addAttribute(ArrayList<XmlElement> list, StringBuilder sb, XmlElement xmlElement, InternedKey key,
            InternedKey nodeName) {
        XmlElement.XmlAttribute attribute;
        if ((attribute = xmlElement.getAttribute(key)) == null) {
            return;
        }
        String value;
        if (!TagParser.containsTagOpener(value = attribute.getValue2(), pattern)) {
            return;
        }
        sb.append(value);
        list.add(new ForwardingTemplateNode(xmlElement, nodeName, value, s -> xmlElement.setAttribute(key, s),
                ForwardingTemplateNode.NO_OP));
    }

    /**
     * Points the shared collector at this scan's scope, then parses. markers == null is passed as
     * the top-level flag, and the snapshot is rebuilt when the number of tag names changed.
     */
    private void collect(DocumentEntry documentEntry, HashSet<String> names, String[] markers, ArrayList<XmlElement> nodes,
            String text, ArrayList<OutputSink> created) {
        collector.setScope(documentEntry, names, markers, nodes, created);
        TagParser.collectTags(OutputSink.class, pattern, tagMap, text, docx.customXmlAttrs, docx.parsedTags, markers == null, collector);
        if (tagMap.size() != tagCount) {
            tagNames = tagMap.keySet().toArray(EMPTY);
            tagCount = tagMap.size();
        }
    }

    /**
     * Drops a sink from its queue: the head is consumed with advance, any other position is
     * removed directly. The tag must still be present in tagMap, or the lookup returns null and
     * the call fails; an emptied queue loses its key.
     */
    public final void discard(OutputSink outputSink) {
        TagQueue<OutputSink> tagQueue;
        if ((tagQueue = tagMap.get(outputSink.tag.name)).current() == outputSink) {
            tagQueue.advance();
        } else {
            tagQueue.removeItem(outputSink);
        }
        if (tagQueue.size2() == 0) {
            tagMap.remove(outputSink.tag.name);
        }
        if (tagMap.size() != tagCount) {
            tagNames = tagMap.keySet().toArray(EMPTY);
            tagCount = tagMap.size();
        }
    }

    @Override
    public final String[] tags() {
        return tagNames;
    }

    @Override
    public final String[] getMetadata(String tag, boolean all) {
        TagQueue<OutputSink> tagQueue;
        if ((tagQueue = tagMap.get(tag)) == null) {
            return EMPTY;
        }
        if (all) {
            return tagQueue.names;
        }
        if (!tagQueue.isEmpty()) {
            return tagQueue.current().tag.args;
        }
        return EMPTY;
    }

    @Override
    public final String[] getMetadata(String tag, int index) {
        if (tag != null && index >= 0) {
            if (tag.equals(lastTag) && lastQueue != null) {
                OutputSink outputSink;
                if ((outputSink = lastQueue.peek(index)) != null) {
                    return outputSink.values;
                }
                return null;
            }
            lastTag = tag;
            TagQueue<OutputSink> tagQueue = tagMap.get(tag);
            lastQueue = tagQueue;
            if (tagQueue != null) {
                OutputSink outputSink;
                if ((outputSink = tagQueue.peek(index)) != null) {
                    return outputSink.values;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Unwraps the value, then pipes it through every invoker in order: with invokers A then B the
     * result is B applied to A's output on the unwrapped value.
     */
    private Object invoke(Object value, String tag, String[] args) {
        Object result = Utils.unwrap(value);
        for (Invoker invoker : invokers) {
            result = invoker.invoke(result, tag, args);
        }
        return result;
    }

    @Override
    public final boolean replace(String tag, Object value) {
        OutputSink outputSink;
        if ((outputSink = TagParser.takeFirst(tagMap, tag, true)) == null) {
            return false;
        }
        Object result = invoke(value, tag, outputSink.tag.args);
        recorder.replace(tag, result);
        outputSink.replace(result);
        // A bound or linked sink fills the same target as its siblings, so those already served
        // are removed from the queue here.
        if (outputSink.node.bindingName != null) {
            removeBound(tag, outputSink.node.bindingPath);
        } else if (outputSink.node.hyperlink != null) {
            removeBound(tag, docx.findPartId(outputSink.node.hyperlink.slot));
        }
        if (tagMap.size() != tagCount) {
            tagNames = tagMap.keySet().toArray(EMPTY);
            tagCount = tagMap.size();
        }
        return true;
    }

    @Override
    public final int replace(String tag, int index, Object value) {
        if (index >= 0 && tag != null) {
            TagQueue<OutputSink> tagQueue;
            if ((tagQueue = tagMap.get(tag)) != null && index < tagQueue.size2()) {
                OutputSink outputSink = tagQueue.peek(index);
                Object result = invoke(value, tag, outputSink.tag.args);
                recorder.replace(tag, index, result);
                outputSink.replace(result);
                if (outputSink.node.bindingName != null) {
                    removeBound(tag, outputSink.node.bindingPath);
                } else if (outputSink.node.hyperlink != null) {
                    removeBound(tag, docx.findPartId(outputSink.node.hyperlink.slot));
                }
                tagQueue.removeAt(index);
                // An emptied queue is removed and the snapshot rebuilt at once, without the size
                // comparison used elsewhere.
                if (tagQueue.size2() == 0) {
                    tagMap.remove(tag);
                    tagNames = tagMap.keySet().toArray(EMPTY);
                    tagCount = tagMap.size();
                }
                if (!outputSink.named) {
                    return -1;
                }
                return tagQueue.findNext(outputSink.name, index, outputSink);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Removes, from the tag's queue, sinks already covered by a bound replacement: sinks on the
     * same binding path already marked removed, hyperlink sinks of the same renderer whose
     * placeholder is linked, and XML-source sinks of that renderer already marked removed. Nothing
     * happens when the path has no part or the tag has no queue.
     */
    private void removeBound(String tag, String path) {
        DocxTemplater.PartContext part = docx.getHeaderFooter(path);
        TagQueue<OutputSink> tagQueue = tagMap.get(tag);
        if (part != null && tagQueue != null) {
            int i = 0;
            while (i < tagQueue.size2()) {
                OutputSink outputSink;
                TemplateNode node = (outputSink = tagQueue.peek(i)).node;
                if (path.equals(node.bindingPath) && outputSink.removed
                        || node.hyperlink != null && node.hyperlink.slot == part.renderer && node.hyperlink.entry.replaced
                        || outputSink.xmlSource != null && outputSink.xmlSource.slot == part.renderer && outputSink.removed) {
                    // The index is not advanced after a removal because the next sink shifts into
                    // position i.
                    tagQueue.removeAt(i);
                    outputSink.removed = true;
                    continue;
                }
                i++;
            }
            if (tagQueue.isEmpty()) {
                tagMap.remove(tag);
            }
        }
    }

    /**
     * Grows the selected list with further sinks of the same tags that should be copied together,
     * and reports whether the grown selection mixes tables, fields, paragraphs or binding nodes. A
     * "no-repeat" argument on any sink disables growth; a selection where only some sinks are
     * adjacent is left as is.
     */
    private boolean extendSelection(String[] tags, ArrayList<OutputSink> list, HashSet<String> parts) {
        if (XmlUtils.anyMatch(list, outputSink -> outputSink.tag.hasArg("no-repeat"))) {
            return false;
        }
        boolean mixed = false;
        int adjacent;
        // All selected sinks adjacent and unnamed: each tag's queue is followed from its second
        // entry, and entries are added until one is not adjacent, is named, or lies outside the
        // selected parts while having the same header/footer kind as the head.
        if ((adjacent = XmlUtils.countMatches(list, outputSink -> outputSink.node.hasGeneratedKeys && !outputSink.named)) == list.size()) {
            for (String tag : tags) {
                TagQueue<OutputSink> tagQueue;
                if ((tagQueue = tagMap.get(tag)) != null) {
                    TemplateNode node;
                    boolean header = (node = tagQueue.current().node).sectionKind == TemplateNode.SectionKind.HeaderFooter;
                    int size = tagQueue.size2();
                    for (int j = 1; j < size; j++) {
                        OutputSink outputSink;
                        TemplateNode node2;
                        boolean header2 = (node2 = (outputSink = tagQueue.peek(j)).node).sectionKind == TemplateNode.SectionKind.HeaderFooter;
                        if (!node2.hasGeneratedKeys || outputSink.named || !parts.contains(outputSink.part) && header == header2) {
                            break;
                        }
                        // mixed becomes true as soon as an added sink differs from the head in
                        // table, field flag, paragraph or binding node.
                        mixed = mixed || node2.fieldInstruction != node.fieldInstruction || node2.hasField != node.hasField
                                || node2.fieldBegin != node.fieldBegin || node2.fieldEnd != node.fieldEnd;
                        list.add(outputSink);
                    }
                }
            }
        } else if (adjacent == 0) {
            HashSet<String> contexts = new HashSet<>();
            for (OutputSink outputSink : list) {
                if (outputSink.named) {
                    contexts.add(outputSink.name);
                }
            }
            boolean noContexts = contexts.isEmpty();
            for (String tag : tags) {
                TagQueue<OutputSink> tagQueue;
                if ((tagQueue = tagMap.get(tag)) != null) {
                    OutputSink current;
                    // The head's last value is the comparison key; a sink with no values compares
                    // as null, so two value-less sinks match.
                    String lastValue = (current = tagQueue.current()).values.length > 0
                            ? current.values[current.values.length - 1] : null;
                    int size = tagQueue.size2();
                    for (int j = 1; j < size; j++) {
                        OutputSink outputSink;
                        String value = (outputSink = tagQueue.peek(j)).values.length > 0
                                ? outputSink.values[outputSink.values.length - 1] : null;
                        if (outputSink.named && contexts.contains(outputSink.name)
                                || !outputSink.named && Objects.equals(lastValue, value) && parts.contains(outputSink.part)) {
                            list.add(outputSink);
                        } else if (noContexts) {
                            break;
                        }
                    }
                }
            }
        }
        return mixed;
    }

    /**
     * Fallback resize that works on whole body-level ranges. It duplicates a single shared content
     * control, removes graphics, a structured block or a section range when count is 0, and
     * otherwise copies page ranges through docx.renderPages and rescans them. Returns false when
     * no sink maps to a body child.
     */
    private boolean resizeSections(int count, boolean bind, ArrayList<OutputSink> list, boolean pageMode, boolean pageBreak,
            ArrayList<OutputSink> created) {
        LinkedHashSet<XmlElement> controls;
        // When every selected sink lives in one content control and more than one copy is asked
        // for, that control is duplicated as a unit and nothing else is done.
        if ((controls = hasContentControls && count > 1
                ? XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.contentControl)
                : EMPTY_ELEMENTS).size() == 1) {
            XmlElement control = controls.iterator().next();
            if (XmlUtils.allMatch(list, outputSink -> outputSink.node.contentControl == control)) {
                HashSet<String> names = new HashSet<>();
                for (OutputSink outputSink : list) {
                    names.add(outputSink.tag.name);
                }
                duplicate(names, count, control, control, "_ci:r:" + nextId(), false, false, list, created, false);
                return true;
            }
        }
        // bind is the extendSelection result passed by resizeTags; the selected sinks then share
        // one fresh context so their copies stay grouped.
        if (bind && count > 0) {
            String context = "_ci:r:" + nextId();
            for (OutputSink outputSink : list) {
                outputSink.bindContext(context, tagMap.get(outputSink.tag.name));
            }
        }
        if (count == 1) {
            return true;
        }
        // Works on a copy of the body children. When copying and firstPage is known, everything up
        // to and including firstPage is dropped so the contents region is never chosen as a range;
        // with body [A, TOC, P, B, C] and firstPage P (index 2) the candidates become [B, C].
        ArrayList<XmlElement> bodyChildren = new ArrayList<>(docx.bodyElement.getChildren());
        int index;
        if (firstPage != null && count > 0 && (index = bodyChildren.indexOf(firstPage)) != -1) {
            bodyChildren.removeAll(new ArrayList<>(bodyChildren.subList(0, index + 1)));
        }
        ArrayList<IndexedNode> positions;
        // Each sink maps to the body child that contains it: document-part sinks use their
        // siblings chain, sinks from other parts use their part's entry and its ancestors. Sinks
        // with neither contribute nothing.
        if ((positions = XmlUtils.flatMapList(list, (Function<OutputSink, Collection<IndexedNode>>) outputSink -> {
            boolean inDocument;
            XmlElement element;
            if ((element = (inDocument = outputSink.part.equals(docx.documentPart.path))
                    ? outputSink.node.element : docx.findHeaderFooter(outputSink.part)) == null) {
                return Collections.emptyList();
            }
            XmlElement topLevel;
            if ((topLevel = XmlUtils.findFirst(inDocument ? outputSink.node.siblings : element.getAncestors(),
                    candidate -> bodyChildren.contains(candidate))) == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(new IndexedNode(topLevel, bodyChildren.indexOf(topLevel)));
        })).size() == 0) {
            return false;
        }
        // Sorting by body index makes the first and last positions the bounds of the range.
        positions.sort(Comparator.comparingInt(position -> position.index));
        XmlElement lastNode = positions.get(positions.size() - 1).node;
        DocumentEntry part = list.get(0).node.part;
        // Removal limited to one body element whose sinks each sit beside a drawing or picture
        // removes just those graphics and keeps the surrounding element.
        if (count == 0 && !pageMode && XmlUtils.allMatch(positions, position -> position.node == lastNode)
                && XmlUtils.allMatch(list, outputSink -> XmlUtils.anyMatch(outputSink.node.siblings,
                        element -> WordmlNames.drawingTag.equals(element.name) || WordmlNames.pictTag.equals(element.name)))) {
            LinkedHashSet<XmlElement> graphics = XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> XmlUtils
                    .findFirst(outputSink.node.siblings,
                            element -> WordmlNames.drawingTag.equals(element.name) || WordmlNames.pictTag.equals(element.name)));
            removeElements(part, new ArrayList<>(graphics), created);
            return true;
        }
        XmlElement sdt;
        // Removal of picture fields that share a structured document tag removes that tag as a
        // whole.
        if (count == 0 && !pageMode && XmlUtils.allMatch(list, outputSink -> outputSink.node.pictureField != null)
                && (sdt = commonSdt(list)) != null) {
            ArrayList<XmlElement> single = new ArrayList<>(1);
            single.add(sdt);
            removeElements(part, single, created);
            return true;
        }
        if (count == 0 && !pageMode) {
            // The backwards search for a section boundary is limited by firstPage only when
            // firstPage precedes the first position, so the contents region is never swallowed.
            XmlElement limit = firstPage != null && firstPage.compareDocumentOrder(positions.get(0).node) < 0 ? firstPage : null;
            XmlElement start = DocxTemplater.findSectionBoundary(positions.get(0).node, false, limit);
            XmlElement end = DocxTemplater.findSectionBoundary(lastNode, true, null);
            XmlElement lastChild = bodyChildren.get(bodyChildren.size() - 1);
            ArrayList<XmlElement> chain;
            // Both boundaries found: remove the chain between them. Only the end found: remove
            // from the first candidate body child up to it. Neither found: give up and return
            // false.
            if (start != null && end != null) {
                chain = XmlUtils.collectChain(start, end);
            } else if (end != null) {
                chain = XmlUtils.collectChain(bodyChildren.get(0), end);
            } else {
                if (start == null) {
                    return false;
                }
                XmlElement anchor = DocxTemplater.findPageBreakAnchor(lastNode, true, null);
                // When the page-break anchor is the body's final section properties, the range
                // ends at the element before it. A preceding paragraph that is empty or holds one
                // run that is empty or only a break is pulled in, so no stray empty page is left.
                if (WordmlNames.sectionPropertiesTag.equals(anchor.name) && anchor != start && anchor == lastChild) {
                    anchor = bodyChildren.get(bodyChildren.size() - 2);
                    XmlElement previous;
                    if ((previous = start.getPreviousSibling()) != null
                            && previous.getChildrenNamed(WordmlNames.runTag).size() < 2) {
                        XmlElement run;
                        if ((run = previous.getChild(WordmlNames.runTag)) != null) {
                            ArrayList<XmlElement> children;
                            if ((children = run.getChildren()).isEmpty()
                                    || children.size() == 1 && WordmlNames.breakTag.equals(children.get(0).name)) {
                                start = previous;
                            }
                        } else {
                            start = previous;
                        }
                    }
                }
                chain = XmlUtils.collectChain(start, anchor);
            }
            XmlElement first = chain.get(0);
            XmlElement last;
            // If the removed chain starts at or before tocEntry and ends at or after it, all
            // contents state is cleared so later scans no longer filter tags against it.
            if (tocEntry != null && limit == null && (first == tocEntry || first.compareDocumentOrder(tocEntry) < 0)
                    && ((last = chain.get(chain.size() - 1)) == tocEntry || last.compareDocumentOrder(tocEntry) > 0)) {
                lastPage = null;
                firstPage = null;
                tocEntry = null;
                pageRefs.clear();
            }
            int firstIndex;
            // Indexes are read before removal from the local copy, which for removals still holds
            // every body child; a chain of 3 starting at index 4 gives endIndex 7, which
            // fixOrientation then checks from.
            int endIndex = (firstIndex = bodyChildren.indexOf(first)) + chain.size();
            removeElements(part, chain, created);
            fixOrientation(bodyChildren, lastChild, firstIndex, endIndex);
        } else {
            // Copying pages: bound XML renderers are resized first, and count - 1 additional pages
            // are rendered. Each is rescanned with range markers built from the "_ci:r:<id>."
            // prefix and the page index.
            boolean breakPages = XmlUtils.anyMatch(list, outputSink -> outputSink.tag.hasArg("page-break"));
            ArrayList<OutputSink> bound = resizeBound(list, count);
            ArrayList<DocxTemplater.RenderedPage> pages = docx.renderPages(bound, count - 1, pageBreak,
                    positions.get(0).node, lastNode, breakPages, firstPage);
            String prefix = "_ci:r:" + nextId() + ".";
            HashSet<String> names = new HashSet<>(list.size());
            for (OutputSink outputSink : list) {
                names.add(outputSink.tag.name);
            }
            // Passing the name set only when other tags exist makes rescans bind foreign tags to
            // existing contexts; with no other tags there is nothing to bind, so null is passed.
            HashSet<String> scope = tagMap.size() > names.size() ? names : null;
            for (DocxTemplater.RenderedPage page : pages) {
                scan(page.elements, scope, page.part, XmlUtils.buildRangeMarkers(prefix, page.index, bind, buffer), created);
            }
        }
        return true;
    }

    /**
     * Returns the shared filtered list, so the result is overwritten by the next call and by
     * resizeTags' row grouping; callers must consume it before calling again.
     */
    private ArrayList<OutputSink> filterTags(ArrayList<OutputSink> list, Predicate<OutputSink> predicate) {
        filtered.clear();
        for (OutputSink outputSink : list) {
            if (predicate.test(outputSink)) {
                filtered.add(outputSink);
            }
        }
        return filtered;
    }

    @Override
    public final boolean resize(String[] tags, int count) {
        if (tags != null && count >= 0) {
            cancellationToken.throwIfCancellationRequested();
            if (!TagParser.takeNamed(tags, tagMap, count == 0, selected)) {
                return false;
            }
            recorder.resize(tags, count);
            return resizeTags(tags, count, selected, null, null);
        }
        return false;
    }

    /**
     * Core of a named resize. It grows the selection and decides between in-place copying and
     * section copying. In-place, it handles categories in a fixed order (charts, text chunks, XML,
     * nested documents, paragraphs, fields, tables, then remaining table groups), removing each
     * handled category's sinks from list and returning as soon as list is fully handled.
     */
    private boolean resizeTags(String[] tags, int count, ArrayList<OutputSink> list, String context,
            ArrayList<OutputSink> created) {
        HashSet<String> parts = new HashSet<>(2);
        for (OutputSink outputSink : list) {
            parts.add(outputSink.part);
        }
        boolean pageBreak;
        boolean pageMode = pageBreak = XmlUtils.anyMatch(list, outputSink -> outputSink.tag.hasArg("page"));
        int size = list.size();
        boolean extended = extendSelection(tags, list, parts);
        // Sinks appended by extendSelection start at the old size, so only their parts need
        // adding.
        for (; size < list.size(); size++) {
            parts.add(list.get(size).part);
        }
        // bindings stays null in page mode; every later use is guarded by !pageMode.
        LinkedHashSet<XmlElement> bindings = pageMode ? null
                : XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.fieldEnd);
        if (count > 1) {
            TagParser.checkResizeLimit(resizeLimit, list);
        }
        boolean inPlace = !pageMode && XmlUtils.allMatch(list, outputSink -> outputSink.node.hasPendingFields());
        // Several unnamed binding nodes force page mode, unless the selection was extended and
        // some single tag already covers all of them. For example, with bindings {X, Y} and tag a
        // present in both X and Y, copying stays in place.
        if (!pageMode && inPlace && bindings.size() > 1 && XmlUtils.allMatch(list, outputSink -> !outputSink.named)) {
            pageMode = true;
            if (extended) {
                for (String tag : tags) {
                    LinkedHashSet<XmlElement> tagBindings = XmlUtils.mapToSet(
                            XmlUtils.filterList(list, outputSink -> tag.equals(outputSink.tag.name)),
                            (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.fieldEnd);
                    boolean containsAll = true;
                    for (XmlElement binding : bindings) {
                        if (!tagBindings.contains(binding)) {
                            containsAll = false;
                            break;
                        }
                    }
                    if (containsAll) {
                        pageMode = false;
                        break;
                    }
                }
            }
        }
        if (!pageMode && inPlace) {
            // A context passed in by a nested document resize is reused, so the copies line up
            // with the outer document's contexts.
            String prefix = context != null ? context : "_ci:r:" + nextId();
            LinkedHashSet<XmlElement> fieldBegins = XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> {
                if (outputSink.node.hasField) {
                    return outputSink.node.fieldResult;
                }
                return null;
            });
            LinkedHashSet<XmlElement> tables = XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> {
                if (outputSink.node.simpleField == null) {
                    return outputSink.node.fieldInstruction;
                }
                return null;
            });
            LinkedHashSet<XmlElement> elements = hasParagraphs
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> {
                        if (outputSink.node.isParagraphLike && !outputSink.node.hasField && outputSink.node.fieldInstruction == null) {
                            return outputSink.node.element;
                        }
                        return null;
                    }) : EMPTY_ELEMENTS;
            LinkedHashSet<ChartDataBinder> charts = hasCharts
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, ChartDataBinder>) outputSink -> {
                        if (outputSink.node.simpleField != null
                                && (outputSink.node.fieldInstruction == null || !tables.contains(outputSink.node.fieldInstruction))) {
                            return outputSink.node.simpleField;
                        }
                        return null;
                    }) : EMPTY_CHARTS;
            LinkedHashSet<TemplateRenderer.ByteRenderer> texts = hasEmbedded
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, TemplateRenderer.ByteRenderer>) outputSink -> {
                        if (outputSink.node.complexField != null
                                && (outputSink.node.fieldInstruction == null || !tables.contains(outputSink.node.fieldInstruction))) {
                            return outputSink.node.complexField.slot;
                        }
                        return null;
                    }) : EMPTY_TEXTS;
            LinkedHashSet<TemplateRenderer.EmbeddedXmlRenderer> xmls = hasEmbedded
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, TemplateRenderer.EmbeddedXmlRenderer>) outputSink -> {
                        if (outputSink.xmlSource == null && outputSink.node.hyperlink == null
                                || outputSink.node.fieldInstruction != null && tables.contains(outputSink.node.fieldInstruction)) {
                            return null;
                        }
                        if (outputSink.xmlSource != null) {
                            return outputSink.xmlSource.slot;
                        }
                        return outputSink.node.hyperlink.slot;
                    }) : EMPTY_XMLS;
            LinkedHashSet<TemplateRenderer.DocumentRenderer> documents = hasEmbedded
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, TemplateRenderer.DocumentRenderer>) outputSink -> {
                        if (outputSink.node.bookmark != null
                                && (outputSink.node.fieldInstruction == null || !tables.contains(outputSink.node.fieldInstruction))) {
                            return outputSink.node.bookmark.renderer;
                        }
                        return null;
                    }) : EMPTY_DOCUMENTS;
            // Any sink with dirty state while XML renderers are involved aborts the resize with
            // false.
            if (xmls.size() > 0 && XmlUtils.anyMatch(list, OutputSink::hasDirtyState)) {
                return false;
            }
            boolean grouped;
            // Grouping binds all selected sinks to one context when more than one distinct target
            // is involved (for example one table plus one paragraph gives a sum of 2), when the
            // selection was extended, or for a single-copy nested document holding more sinks than
            // tags. It never applies when removing.
            if ((grouped = charts.size() + fieldBegins.size() + tables.size() + elements.size() + texts.size() + xmls.size()
                    + documents.size() > 1 || extended || count == 1 && documents.size() > 0 && tags.length < list.size())
                    && count > 0) {
                for (OutputSink outputSink : list) {
                    outputSink.bindContext(prefix, tagMap.get(outputSink.tag.name));
                }
            }
            // With one copy, binding contexts is the only effect.
            if (count == 1) {
                return true;
            }
            // Removing picture fields: a single picture is removed alone. A shared structured tag
            // is removed only when it also encloses every field start, table and chart anchor
            // involved.
            if (count == 0 && XmlUtils.allMatch(list, outputSink -> outputSink.node.pictureField != null)) {
                LinkedHashSet<XmlElement> pictures = XmlUtils.mapToSet(list,
                        (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.pictureField);
                DocumentEntry part = list.get(0).node.part;
                if (pictures.size() == 1) {
                    removeElements(part, new ArrayList<>(pictures), created);
                    return true;
                }
                XmlElement sdt;
                if ((sdt = commonSdt(list)) != null) {
                    ArrayList<XmlElement> ancestors = sdt.getAncestors();
                    if ((fieldBegins.isEmpty() || ancestors.containsAll(fieldBegins))
                            && (tables.isEmpty() || ancestors.containsAll(tables))
                            && (charts.isEmpty() || charts.stream().allMatch(chart -> ancestors.contains(chart.chartNode)))) {
                        ArrayList<XmlElement> single = new ArrayList<>(1);
                        single.add(sdt);
                        removeElements(part, single, created);
                        return true;
                    }
                }
            }
            // The resized names are passed to every rescan, so tags found in copies but not being
            // resized are bound to an existing context by MatchCollector.
            HashSet<String> names = new HashSet<>(list.size());
            for (OutputSink outputSink : list) {
                names.add(outputSink.tag.name);
            }
            // One chart receives all requested tags; several charts each receive only the tag
            // names of their own sinks.
            if (charts.size() > 0) {
                ArrayList<OutputSink> chartSinks = XmlUtils.filterList(list, outputSink -> outputSink.node.simpleField != null);
                if (charts.size() == 1) {
                    resizeChart(tags, names, count, chartSinks.get(0).node.simpleField, chartSinks.get(0).node.part, prefix,
                            created);
                } else {
                    for (ChartDataBinder chart : charts) {
                        ArrayList<OutputSink> matching = filterTags(chartSinks, outputSink -> outputSink.node.simpleField == chart);
                        resizeChart(XmlUtils.mapList(matching, outputSink -> outputSink.tag.name).toArray(EMPTY), names, count,
                                chart, matching.get(0).node.part, prefix, created);
                    }
                }
                // When charts were the only target, the remaining categories are skipped;
                // otherwise their sinks are removed from list before the next category.
                if (chartSinks.size() == list.size()) {
                    return true;
                }
                for (OutputSink outputSink : chartSinks) {
                    list.remove(outputSink);
                }
            }
            // Text chunks are resized through their renderer, grouped per renderer like charts.
            if (texts.size() > 0) {
                ArrayList<OutputSink> textSinks = XmlUtils.filterList(list, outputSink -> outputSink.node.complexField != null);
                if (texts.size() == 1) {
                    resizeText(tags, names, count, texts.iterator().next(), textSinks, prefix, created);
                } else {
                    for (TemplateRenderer.ByteRenderer renderer : texts) {
                        ArrayList<OutputSink> matching;
                        resizeText(XmlUtils.mapList(matching = filterTags(textSinks,
                                outputSink -> outputSink.node.complexField.slot == renderer),
                                outputSink -> outputSink.tag.name).toArray(EMPTY), names, count, renderer, matching, prefix, created);
                    }
                }
                if (textSinks.size() == list.size()) {
                    return true;
                }
                for (OutputSink outputSink : textSinks) {
                    list.remove(outputSink);
                }
            }
            // XML sinks are those with an XML source or a hyperlink, matched to a renderer through
            // whichever of the two is present.
            if (xmls.size() > 0) {
                ArrayList<OutputSink> xmlSinks = XmlUtils.filterList(list,
                        outputSink -> outputSink.xmlSource != null || outputSink.node.hyperlink != null);
                if (xmls.size() == 1) {
                    resizeXml(tags, names, count, xmls.iterator().next(), xmlSinks, prefix, created);
                } else {
                    for (TemplateRenderer.EmbeddedXmlRenderer renderer : xmls) {
                        ArrayList<OutputSink> matching;
                        resizeXml(XmlUtils.mapList(matching = filterTags(xmlSinks, outputSink -> {
                            if (outputSink.xmlSource != null) {
                                return outputSink.xmlSource.slot == renderer;
                            }
                            return outputSink.node.hyperlink.slot == renderer;
                        }), outputSink -> outputSink.tag.name).toArray(EMPTY), names, count, renderer, matching, prefix, created);
                    }
                }
                if (xmlSinks.size() == list.size()) {
                    return true;
                }
                for (OutputSink outputSink : xmlSinks) {
                    list.remove(outputSink);
                }
            }
            // Nested document sinks are grouped by the renderer of their bookmark.
            if (documents.size() > 0) {
                ArrayList<OutputSink> documentSinks = XmlUtils.filterList(list, outputSink -> outputSink.node.bookmark != null);
                if (documents.size() == 1) {
                    resizeDocument(tags, names, count, documents.iterator().next(), documentSinks, prefix, created);
                } else {
                    for (TemplateRenderer.DocumentRenderer renderer : documents) {
                        ArrayList<OutputSink> matching;
                        resizeDocument(XmlUtils.mapList(matching = filterTags(documentSinks,
                                outputSink -> outputSink.node.bookmark.renderer == renderer),
                                outputSink -> outputSink.tag.name).toArray(EMPTY), names, count, renderer, matching, prefix, created);
                    }
                }
                if (documentSinks.size() == list.size()) {
                    return true;
                }
                for (OutputSink outputSink : documentSinks) {
                    list.remove(outputSink);
                }
            }
            ArrayList<OutputSink> paragraphSinks;
            // Plain paragraph-like sinks outside tables and fields are copied paragraph by
            // paragraph, each with only its own sinks.
            if (elements.size() > 0 && (paragraphSinks = XmlUtils.filterList(list, outputSink -> outputSink.node.isParagraphLike
                    && outputSink.node.fieldInstruction == null && !outputSink.node.hasField)).size() > 0) {
                for (XmlElement element : elements) {
                    duplicate(names, count, element, element, prefix, grouped, false,
                            filterTags(paragraphSinks, outputSink -> outputSink.node.element == element), created, false);
                }
                if (paragraphSinks.size() == list.size()) {
                    return true;
                }
                for (OutputSink outputSink : paragraphSinks) {
                    list.remove(outputSink);
                }
            }
            // When everything left is field-based and in the selected parts, each field start is
            // resized as a list and the method finishes.
            if (fieldBegins.size() > 0
                    && XmlUtils.allMatch(list, outputSink -> outputSink.node.hasField && parts.contains(outputSink.part))) {
                for (XmlElement fieldBegin : fieldBegins) {
                    resizeList(names, count, filterTags(list, outputSink -> outputSink.node.fieldResult == fieldBegin), prefix,
                            grouped, created);
                }
                return true;
            }
            ArrayList<OutputSink> fieldSinks;
            if (fieldBegins.size() > 0 && (fieldSinks = XmlUtils.filterList(list,
                    outputSink -> outputSink.node.hasField && outputSink.node.fieldInstruction == null)).size() > 0) {
                for (XmlElement fieldBegin : fieldBegins) {
                    resizeList(names, count, filterTags(fieldSinks, outputSink -> outputSink.node.fieldResult == fieldBegin),
                            prefix, grouped, created);
                }
                if (fieldSinks.size() == list.size()) {
                    return true;
                }
                for (OutputSink outputSink : fieldSinks) {
                    list.remove(outputSink);
                }
            }
            // All remaining sinks in one table are resized as a row range.
            ArrayList<OutputSink> tableSinks = XmlUtils.filterList(list, outputSink -> outputSink.node.fieldInstruction != null);
            XmlElement firstTable = tableSinks.size() > 0 ? tableSinks.get(0).node.fieldInstruction : null;
            boolean sameTable = firstTable != null && XmlUtils.allMatch(tableSinks, outputSink -> outputSink.node.fieldInstruction == firstTable);
            if (tableSinks.size() == list.size() && sameTable) {
                resizeRows(names, count, list, false, prefix, grouped, created);
                return true;
            }
            // Table sinks outside fields and in selected parts: a single table is resized as rows,
            // with renumbering when the sinks do not all share one table node.
            if (XmlUtils.allMatch(tableSinks, outputSink -> !outputSink.node.hasField && outputSink.node.fieldInstruction != null
                    && parts.contains(outputSink.part))) {
                if (tables.size() == 1) {
                    resizeRows(names, count, tableSinks, !sameTable, prefix, grouped, created);
                } else {
                    // Outer tables are those of sinks whose siblings chain contains exactly one of
                    // the selected tables.
                    LinkedHashSet<XmlElement> outerTables = XmlUtils.mapToSet(XmlUtils.filterList(tableSinks,
                            outputSink -> XmlUtils.countMatches(outputSink.node.siblings, element -> tables.contains(element)) == 1),
                            (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.fieldInstruction);
                    ArrayList<XmlElement> rows = rowBuffer;
                    ArrayList<OutputSink> rowSinks = this.filtered;
                    for (XmlElement table : outerTables) {
                        int depth = table.getAncestors().size();
                        rows.clear();
                        rowSinks.clear();
                        // Renumbering is needed when some selected tables are nested inside the
                        // outer ones, or when any row sink carries a field.
                        boolean renumber = outerTables.size() < tables.size();
                        for (OutputSink outputSink : tableSinks) {
                            ArrayList<XmlElement> siblings;
                            // The siblings chain is read at the table's ancestor count for the
                            // table itself and at the next position for its row; sinks whose chain
                            // does not pass through this table are skipped.
                            if ((siblings = outputSink.node.siblings).size() > depth + 1 && siblings.get(depth) == table) {
                                rows.add(siblings.get(depth + 1));
                                renumber = renumber || outputSink.node.hasField;
                                rowSinks.add(outputSink);
                            }
                        }
                        rows.sort(DOCUMENT_ORDER);
                        XmlElement lastRow = rows.get(rows.size() - 1);
                        duplicate(names, count, rows.get(0), lastRow, prefix, grouped, renumber, rowSinks, created,
                                rows.get(0) == lastRow);
                    }
                }
                if (tableSinks.size() == list.size()) {
                    return true;
                }
                for (OutputSink outputSink : tableSinks) {
                    list.remove(outputSink);
                }
            }
            // Whatever is left is grouped by the first table in each sink's chain; a group is
            // either a single paragraph or a row range from the table's direct row holding the
            // first sink's row to the one holding the last.
            LinkedHashMap<XmlElement, ArrayList<OutputSink>> byTable = new LinkedHashMap<>();
            for (OutputSink outputSink : list) {
                XmlElement table;
                if ((table = XmlUtils.findFirst(outputSink.node.siblings,
                        element -> WordmlNames.tableTag.equals(element.name))) != null) {
                    ArrayList<OutputSink> group;
                    if ((group = byTable.get(table)) == null) {
                        group = new ArrayList<>();
                        byTable.put(table, group);
                    }
                    group.add(outputSink);
                }
            }
            for (ArrayList<OutputSink> group : byTable.values()) {
                if (!resizeSingleElement(names, count, group, prefix, grouped, created)) {
                    XmlElement table = commonTable(group);
                    group.sort((first, second) -> DOCUMENT_ORDER.compare(first.node.row, second.node.row));
                    ArrayList<XmlElement> tableRows = table.getChildrenNamed(WordmlNames.tableRowTag);
                    XmlElement firstRow = group.get(0).node.row;
                    XmlElement lastRow = group.get(group.size() - 1).node.row;
                    XmlElement from = XmlUtils.findFirst(tableRows,
                            row -> row == firstRow || row.anyMatch(element -> element == firstRow));
                    XmlElement to = XmlUtils.findFirst(tableRows,
                            row -> row == lastRow || row.anyMatch(element -> element == lastRow));
                    duplicate(names, count, from, to, prefix, grouped,
                            XmlUtils.anyMatch(group, outputSink -> outputSink.node.hasField), group, created, from == to);
                }
            }
            return true;
        }
        // Selections that cannot be copied in place fall back to section copying, with the
        // extension result as the bind flag.
        return resizeSections(count, extended, list, pageMode, pageBreak, created);
    }

    @Override
    public final boolean resize(Templater.TagPosition[] positions, int count) {
        if (positions != null && positions.length != 0 && count >= 0) {
            cancellationToken.throwIfCancellationRequested();
            if (count == 1) {
                return true;
            }
            LinkedHashMap<?, ?> found;
            if ((found = TagParser.takeAtPositions(positions, tagMap, count == 0, this.selected)).isEmpty()) {
                return false;
            }
            recorder.resize(positions, count);
            ArrayList<OutputSink> list = this.selected;
            boolean pageBreak;
            // A "page" argument on any sink selects page mode and leaves bindings null, which
            // single checks first.
            LinkedHashSet<XmlElement> bindings = (pageBreak = XmlUtils.anyMatch(list, outputSink -> outputSink.tag.hasArg("page")))
                    ? null : XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.fieldEnd);
            if (count > 1) {
                TagParser.checkResizeLimit(resizeLimit, list);
            }
            boolean single = !pageBreak && bindings.size() == 1 && XmlUtils.allMatch(list, outputSink -> outputSink.node.hasField
                    || outputSink.node.fieldInstruction != null || outputSink.node.simpleField != null
                    || outputSink.node.contentControl != null);
            LinkedHashSet<XmlElement> fieldBegins = single
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> {
                        if (outputSink.node.hasField && outputSink.node.fieldInstruction == null) {
                            return outputSink.node.fieldResult;
                        }
                        return null;
                    }) : EMPTY_ELEMENTS;
            LinkedHashSet<XmlElement> tables = single
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> {
                        if (outputSink.node.simpleField == null) {
                            return outputSink.node.fieldInstruction;
                        }
                        return null;
                    }) : EMPTY_ELEMENTS;
            LinkedHashSet<XmlElement> elements = hasParagraphs
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> {
                        if (outputSink.node.isParagraphLike && !outputSink.node.hasField && outputSink.node.fieldInstruction == null) {
                            return outputSink.node.element;
                        }
                        return null;
                    }) : EMPTY_ELEMENTS;
            LinkedHashSet<ChartDataBinder> charts = single && hasCharts
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, ChartDataBinder>) outputSink -> {
                        if (outputSink.node.simpleField != null
                                && (outputSink.node.fieldInstruction == null || !tables.contains(outputSink.node.fieldInstruction))) {
                            return outputSink.node.simpleField;
                        }
                        return null;
                    }) : EMPTY_CHARTS;
            LinkedHashSet<TemplateRenderer.ByteRenderer> texts = single && hasEmbedded
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, TemplateRenderer.ByteRenderer>) outputSink -> {
                        if (outputSink.node.complexField != null
                                && (outputSink.node.fieldInstruction == null || !tables.contains(outputSink.node.fieldInstruction))) {
                            return outputSink.node.complexField.slot;
                        }
                        return null;
                    }) : EMPTY_TEXTS;
            LinkedHashSet<TemplateRenderer.EmbeddedXmlRenderer> xmls = single && hasEmbedded
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, TemplateRenderer.EmbeddedXmlRenderer>) outputSink -> {
                        if (outputSink.xmlSource == null && outputSink.node.hyperlink == null
                                || outputSink.node.fieldInstruction != null && tables.contains(outputSink.node.fieldInstruction)) {
                            return null;
                        }
                        if (outputSink.xmlSource != null) {
                            return outputSink.xmlSource.slot;
                        }
                        return outputSink.node.hyperlink.slot;
                    }) : EMPTY_XMLS;
            LinkedHashSet<TemplateRenderer.DocumentRenderer> documents = single && hasEmbedded
                    ? XmlUtils.mapToSet(list, (Function<OutputSink, TemplateRenderer.DocumentRenderer>) outputSink -> {
                        if (outputSink.node.bookmark != null
                                && (outputSink.node.fieldInstruction == null || !tables.contains(outputSink.node.fieldInstruction))) {
                            return outputSink.node.bookmark.renderer;
                        }
                        return null;
                    }) : EMPTY_DOCUMENTS;
            if (xmls.size() > 0 && XmlUtils.anyMatch(list, OutputSink::hasDirtyState)) {
                return false;
            }
            if (single && charts.size() + fieldBegins.size() + tables.size() + elements.size() + texts.size() + xmls.size()
                    + documents.size() == 1) {
                String prefix = "_ci:r:" + nextId();
                HashSet<String> names = new HashSet<>(list.size());
                for (OutputSink outputSink : list) {
                    names.add(outputSink.tag.name);
                }
                // Containers are gathered only for removal; they are the last resort when no
                // single picture or shared structured tag can be removed.
                LinkedHashSet<XmlElement> containers = count == 0
                        ? XmlUtils.mapToSet(list, (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.dataBindingNode)
                        : EMPTY_ELEMENTS;
                if (count == 0 && XmlUtils.allMatch(list, outputSink -> outputSink.node.pictureField != null)
                        && containers.size() == 1) {
                    LinkedHashSet<XmlElement> pictures = XmlUtils.mapToSet(list,
                            (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.pictureField);
                    DocumentEntry part = list.get(0).node.part;
                    if (pictures.size() == 1) {
                        removeElements(part, new ArrayList<>(pictures), null);
                        return true;
                    }
                    XmlElement sdt;
                    if ((sdt = commonSdt(list)) != null) {
                        ArrayList<XmlElement> ancestors = sdt.getAncestors();
                        // A shared structured tag is removed when each non-empty category has at
                        // least one element outside its ancestors.
                        if ((fieldBegins.isEmpty() || fieldBegins.stream().anyMatch(element -> !ancestors.contains(element)))
                                && (tables.isEmpty() || tables.stream().anyMatch(element -> !ancestors.contains(element)))
                                && (charts.isEmpty() || charts.stream().anyMatch(chart -> !ancestors.contains(chart.chartNode)))) {
                            ArrayList<XmlElement> singleElement = new ArrayList<>(1);
                            singleElement.add(sdt);
                            removeElements(part, singleElement, null);
                            return true;
                        }
                    }
                    removeElements(part, new ArrayList<>(containers), null);
                    return true;
                }
                // Exactly one category is non-empty here, so the checks simply dispatch to it; the
                // tag names come from the keys of the map returned by takeAtPositions.
                if (charts.size() > 0) {
                    ChartDataBinder chart = charts.iterator().next();
                    resizeChart(found.keySet().toArray(EMPTY), names, count, chart, chart.chartPart, prefix, null);
                } else if (texts.size() > 0) {
                    TemplateRenderer.ByteRenderer renderer = texts.iterator().next();
                    resizeText(found.keySet().toArray(EMPTY), names, count, renderer, list, prefix, null);
                } else if (xmls.size() > 0) {
                    TemplateRenderer.EmbeddedXmlRenderer renderer = xmls.iterator().next();
                    resizeXml(found.keySet().toArray(EMPTY), names, count, renderer, list, prefix, null);
                } else if (documents.size() > 0) {
                    TemplateRenderer.DocumentRenderer renderer = documents.iterator().next();
                    resizeDocument(found.keySet().toArray(EMPTY), names, count, renderer, list, prefix, null);
                } else if (fieldBegins.size() > 0) {
                    resizeList(names, count, list, prefix, false, null);
                } else if (tables.size() > 0) {
                    resizeRows(names, count, list, false, prefix, false, null);
                } else if (elements.size() > 0) {
                    resizeSingleElement(names, count, list, prefix, false, null);
                }
                return true;
            }
            // page mode and page break both use the "page" flag, and no extension binding is
            // applied.
            return resizeSections(count, false, list, pageBreak, pageBreak, null);
        }
        return false;
    }

    // keeps page orientation of the following section after a section break was removed
    private static void fixOrientation(ArrayList<XmlElement> list, XmlElement lastChild, int start, int end) {
        // Only acts when the removed range was not at the body's end and the body ends with
        // section properties carrying a page size.
        if (end != list.size() && WordmlNames.sectionPropertiesTag.equals(lastChild.name)) {
            XmlElement pageSize;
            if ((pageSize = lastChild.getChild(WordmlNames.pageSizeTag)) == null) {
                return;
            }
            // A later paragraph with its own section page size means the final section was never
            // merged with the removed one, so nothing changes.
            for (; end < list.size(); end++) {
                XmlElement properties;
                XmlElement section;
                if ((properties = list.get(end).getChild(WordmlNames.paragraphPropertiesTag)) != null
                        && (section = properties.getChild(WordmlNames.sectionPropertiesTag)) != null
                        && section.getChild(WordmlNames.pageSizeTag) != null) {
                    return;
                }
            }
            XmlElement previousSize = null;
            // The nearest section page size before the removed range is the orientation the final
            // section must keep.
            for (int i = start - 1; previousSize == null && i >= 0; i--) {
                XmlElement properties;
                XmlElement section;
                if ((properties = list.get(i).getChild(WordmlNames.paragraphPropertiesTag)) != null
                        && (section = properties.getChild(WordmlNames.sectionPropertiesTag)) != null) {
                    previousSize = section.getChild(WordmlNames.pageSizeTag);
                }
            }
            if (previousSize == null) {
                return;
            }
            XmlElement.XmlAttribute previousOrientation = previousSize.getAttribute(WordmlNames.orientationAttr);
            XmlElement.XmlAttribute orientation = pageSize.getAttribute(WordmlNames.orientationAttr);
            // Equal orientations, or neither set, need no change.
            if (previousOrientation == null && orientation == null || previousOrientation != null && orientation != null
                    && previousOrientation.getValue2().equals(orientation.getValue2())) {
                return;
            }
            XmlElement.XmlAttribute width = pageSize.getAttribute(WordmlNames.widthTag);
            XmlElement.XmlAttribute height = pageSize.getAttribute(WordmlNames.heightTag);
            // Width and height are swapped, then the orientation attribute is made to match:
            // removed if the earlier section had none, added if only it had one, else copied. For
            // example, an earlier "landscape" and a final section without orientation gives
            // swapped sizes and orient="landscape".
            if (width != null && height != null) {
                String value = width.getValue2();
                width.setValue(height.getValue2());
                height.setValue(value);
                if (previousOrientation == null && orientation != null) {
                    pageSize.removeAttribute(orientation.name);
                    return;
                }
                if (previousOrientation != null && orientation == null) {
                    pageSize.setAttribute(WordmlNames.orientationAttr, previousOrientation.getValue2());
                    return;
                }
                orientation.setValue(previousOrientation.getValue2());
            }
        }
    }

    /**
     * Asks the chart to resize its own bindings, then exposes each new binding as a value node
     * anchored at the chart. Sinks are paired with bindings by position and bound to each
     * binding's context. EMPTY markers make the collect a non-top-level scan. Returns false when
     * the chart declines.
     */
    private boolean resizeChart(String[] tags, HashSet<String> names, int count, ChartDataBinder chart, DocumentEntry part,
            String context, ArrayList<OutputSink> created) {
        ArrayList<TagBinding> bindings = new ArrayList<>();
        if (!chart.updateRange(tags, count, bindings, context)) {
            return false;
        }
        ArrayList<XmlElement> nodes = new ArrayList<>(bindings.size());
        StringBuilder builder = new StringBuilder();
        for (TagBinding tagBinding : bindings) {
            builder.append(tagBinding.tag.raw);
            nodes.add(new ValueNode(chart.chartNode, chart.chartNode.name, tagBinding.tag.raw, s -> tagBinding.replace(s),
                    ForwardingTemplateNode.NO_OP, chart));
        }
        ArrayList<OutputSink> sinks = new ArrayList<>(nodes.size());
        collect(part, names, EMPTY, nodes, builder.toString(), sinks);
        for (int i = 0; i < bindings.size() && i < sinks.size(); i++) {
            TagBinding tagBinding = bindings.get(i);
            sinks.get(i).bindContext(tagBinding.contextName, tagMap.get(tagBinding.tag.name));
        }
        if (created != null) {
            created.addAll(sinks);
        }
        return true;
    }

    /**
     * Resizes the placeholders of a text chunk in its own templater and exposes the new
     * placeholders here. Each created sink is bound to the last element of its placeholder's path,
     * paired by position.
     */
    private boolean resizeText(String[] tags, HashSet<String> names, int count, TemplateRenderer.ByteRenderer renderer,
            ArrayList<OutputSink> list, String context, ArrayList<OutputSink> created) {
        // Capacity is list size times count, matching one new placeholder per source per copy.
        ArrayList<TemplateSlot> placeholders = new ArrayList<>(list.size() * count);
        ArrayList<TemplateSlot> sources = new ArrayList<>(list.size());
        for (OutputSink outputSink : list) {
            sources.add(outputSink.node.complexField.sink);
        }
        renderer.engine.expandTags(tags, count, sources, context, placeholders);
        ArrayList<XmlElement> nodes = new ArrayList<>(placeholders.size());
        StringBuilder builder = this.buffer;
        builder.setLength(0);
        for (TemplateSlot placeholder : placeholders) {
            builder.append(placeholder.element.raw);
            TemplateRenderer.PendingValue pendingValue = new TemplateRenderer.PendingValue(renderer, placeholder);
            nodes.add(new ValueNode(renderer.node, renderer.node.name, placeholder.element.raw, s -> pendingValue.complete(s),
                    ForwardingTemplateNode.NO_OP, pendingValue));
        }
        ArrayList<OutputSink> sinks = new ArrayList<>(nodes.size());
        collect(renderer.entry, names, EMPTY, nodes, builder.toString(), sinks);
        for (int i = 0; i < placeholders.size() && i < sinks.size(); i++) {
            TemplateSlot placeholder = placeholders.get(i);
            String contextName = placeholder.scope[placeholder.scope.length - 1];
            sinks.get(i).bindContext(contextName, tagMap.get(placeholder.element.name));
        }
        if (created != null) {
            created.addAll(sinks);
        }
        return true;
    }

    /**
     * Same flow as resizeText for embedded XML; the source placeholder comes from the XML source
     * when present, else from the hyperlink. Renderers without a node are anchored to the body
     * under the synthetic tag name.
     */
    private boolean resizeXml(String[] tags, HashSet<String> names, int count, TemplateRenderer.EmbeddedXmlRenderer renderer,
            ArrayList<OutputSink> list, String context, ArrayList<OutputSink> created) {
        ArrayList<Placeholder> placeholders = new ArrayList<>(list.size() * count);
        ArrayList<Placeholder> sources = new ArrayList<>(list.size());
        for (OutputSink outputSink : list) {
            sources.add(outputSink.xmlSource != null ? outputSink.xmlSource.entry : outputSink.node.hyperlink.entry);
        }
        renderer.engine.updateTags(tags, count, sources, context, placeholders);
        ArrayList<XmlElement> nodes = new ArrayList<>(placeholders.size());
        StringBuilder builder = this.buffer;
        builder.setLength(0);
        XmlElement owner = renderer.node != null ? renderer.node : docx.bodyElement;
        InternedKey ownerName = renderer.node != null ? renderer.node.name : TemplateRenderer.EmbeddedXmlRenderer.TAG;
        for (Placeholder placeholder : placeholders) {
            builder.append(placeholder.spec.raw);
            TemplateRenderer.PendingJob pendingJob = new TemplateRenderer.PendingJob(renderer, placeholder);
            nodes.add(new ValueNode(owner, ownerName, placeholder.spec.raw, pendingJob::complete, ForwardingTemplateNode.NO_OP,
                    pendingJob));
        }
        ArrayList<OutputSink> sinks = new ArrayList<>(nodes.size());
        collect(renderer.entry, names, EMPTY, nodes, builder.toString(), sinks);
        for (int i = 0; i < placeholders.size() && i < sinks.size(); i++) {
            Placeholder placeholder = placeholders.get(i);
            String contextName = placeholder.path[placeholder.path.length - 1];
            sinks.get(i).bindContext(contextName, tagMap.get(placeholder.spec.name));
        }
        if (created != null) {
            created.addAll(sinks);
        }
        return true;
    }

    /**
     * Resizes a nested document by driving its own templater with one source sink per tag name.
     * Removal also drops the matching outer sinks. Copying rebinds outer sinks to the nested
     * contexts and exposes every resulting nested sink here as its own node.
     */
    private boolean resizeDocument(String[] tags, HashSet<String> names, int count, TemplateRenderer.DocumentRenderer renderer,
            ArrayList<OutputSink> list, String context, ArrayList<OutputSink> created) {
        ArrayList<OutputSink> results = new ArrayList<>(list.size() * count);
        ArrayList<OutputSink> sources = new ArrayList<>(list.size());
        HashSet<String> seen = new HashSet<>();
        boolean removing = count == 0;
        for (OutputSink outputSink : list) {
            OutputSink source = outputSink.node.bookmark.sink;
            // Only the first sink per tag name is used as a source; on removal it is discarded
            // from the nested templater before the resize.
            if (seen.add(source.tag.name)) {
                sources.add(source);
                if (removing) {
                    renderer.engine.discard(source);
                }
            }
        }
        renderer.engine.resizeTags(tags, count, sources, context, results);
        if (removing) {
            HashSet<String> resultNames = new HashSet<>();
            HashSet<OutputSink> matching = new HashSet<>();
            for (OutputSink outputSink : results) {
                resultNames.add(outputSink.tag.name);
            }
            for (String name : resultNames) {
                matching.clear();
                for (OutputSink outputSink : results) {
                    if (outputSink.tag.name.equals(name)) {
                        matching.add(outputSink);
                    }
                }
                int removed = 0;
                TagQueue<OutputSink> tagQueue;
                // Per result name, walks the outer queue and removes sinks whose bookmark points
                // to this renderer and to one of the results, stopping after as many removals as
                // there are matches. The name must still be in tagMap.
                OutputSink outputSink = (tagQueue = tagMap.get(name)).current();
                int index = 0;
                for (; outputSink != null; outputSink = tagQueue.peek(index)) {
                    if (outputSink.node.bookmark != null && outputSink.node.bookmark.renderer == renderer
                            && matching.contains(outputSink.node.bookmark.sink)) {
                        removed++;
                        tagQueue.removeAt(index);
                        outputSink.removed = true;
                        if (removed == matching.size()) {
                            break;
                        }
                    } else {
                        index++;
                    }
                }
            }
            return true;
        }
        for (int i = 0; i < list.size() && i < sources.size(); i++) {
            OutputSink source = sources.get(i);
            OutputSink outputSink = list.get(i);
            // An outer sink whose context differs from its nested source adopts the source's
            // context name.
            if (source.named && (!outputSink.named || !outputSink.name.equals(source.name))) {
                outputSink.bindContext(source.name, tagMap.get(source.tag.name));
            }
        }
        ArrayList<XmlElement> nodes = new ArrayList<>(1);
        ArrayList<OutputSink> sinks = new ArrayList<>(1);
        for (OutputSink result : results) {
            nodes.clear();
            sinks.clear();
            TemplateRenderer.RenderResult renderResult = new TemplateRenderer.RenderResult(renderer, result);
            // Each result is collected separately with its raw text alone, so the created sinks
            // map one to one to results.
            nodes.add(new ValueNode(renderer.node, renderer.node.name, result.tag.raw, s -> result.replace(s),
                    ForwardingTemplateNode.NO_OP, renderResult));
            collect(renderer.entry, names, EMPTY, nodes, result.tag.raw, sinks);
            if (result.named && sinks.size() == 1) {
                sinks.get(0).bindContext(result.name, tagMap.get(result.tag.name));
            }
            if (created != null) {
                created.addAll(sinks);
            }
        }
        return true;
    }

    /**
     * Keeps the tables in the first sink's siblings chain that every other sink's chain also
     * contains, and returns the last of them in chain order, or null when none is shared. The list
     * must not be empty.
     */
    private static XmlElement commonTable(ArrayList<OutputSink> list) {
        ArrayList<XmlElement> tables = XmlUtils.filterList(list.get(0).node.siblings,
                element -> WordmlNames.tableTag.equals(element.name));
        for (int i = 1; i < list.size(); i++) {
            ArrayList<XmlElement> siblings = list.get(i).node.siblings;
            tables = XmlUtils.filterList(tables, element -> siblings.contains(element));
        }
        if (tables.size() > 0) {
            return tables.get(tables.size() - 1);
        }
        return null;
    }

    /**
     * Copies one element when every sink is paragraph-like and all share the same element. Returns
     * false for an empty list, when no paragraph-like sinks exist, or when several elements are
     * involved, letting callers use their own range logic.
     */
    private boolean resizeSingleElement(HashSet<String> names, int count, ArrayList<OutputSink> list, String prefix, boolean bind,
            ArrayList<OutputSink> created) {
        if (hasParagraphs && !list.isEmpty()) {
            LinkedHashSet<XmlElement> elements;
            if (XmlUtils.allMatch(list, outputSink -> outputSink.node.isParagraphLike)
                    && (elements = XmlUtils.mapToSet(list,
                            (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.element)).size() == 1) {
                XmlElement element = elements.iterator().next();
                duplicate(names, count, element, element, prefix, bind, false, list, created, false);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True when the row contains any vertical-merge element whose value attribute is not
     * "restart", meaning a merge begun above continues through it.
     */
    private static boolean sectionContainsCid(XmlElement row) {
        return row.anyMatch(element -> WordmlNames.verticalMergeTag.equals(element.name)
                && !"restart".equals(element.getAttributeValue(WordmlNames.valueAttr)));
    }

    /**
     * Copies the row range covering the sinks, widened so vertically merged cells are never split.
     * Renumbering is applied when asked or when any sink has a field.
     */
    private void resizeRows(HashSet<String> names, int count, ArrayList<OutputSink> list, boolean renumber, String prefix,
            boolean bind, ArrayList<OutputSink> created) {
        if (resizeSingleElement(names, count, list, prefix, bind, created)) {
            return;
        }
        list.sort((first, second) -> DOCUMENT_ORDER.compare(first.node.row, second.node.row));
        XmlElement firstRow = list.get(0).node.row;
        XmlElement lastRow = list.get(list.size() - 1).node.row;
        XmlElement table;
        Boolean merged;
        // Sinks without a table count as unmerged. A single-row range checks just that row and is
        // not cached; multi-row ranges check and cache the whole table.
        if ((merged = (table = list.get(0).node.fieldInstruction) != null ? mergedTables.get(table) : Boolean.FALSE) == null) {
            if (firstRow == lastRow) {
                merged = firstRow.hasDescendant(WordmlNames.verticalMergeTag);
            } else {
                merged = table.hasDescendant(WordmlNames.verticalMergeTag);
                mergedTables.put(table, merged);
            }
        }
        // extend the range so vertically merged cells are not split
        if (merged) {
            ArrayList<XmlElement> rows = table.getChildrenNamed(WordmlNames.tableRowTag);
            int index = -1;
            boolean atStart = table.getChild(WordmlNames.tableRowTag) == firstRow;
            boolean continued = sectionContainsCid(lastRow);
            XmlElement row = firstRow;
            // Walks from firstRow towards lastRow while each row continues a merge; continued
            // stays true only if every row checked did.
            for (; continued && row != lastRow; continued = sectionContainsCid(row), row = row.getNextSibling()) {
            }
            // Widening example: rows R0 (restart), R1 and R2 (continue), R3 (none), selection
            // R2..R3. continued is false because R3 does not continue, so firstRow steps up
            // through R1 to R0 and stops there because R0 is the first row. The forward loop then
            // extends lastRow over following rows that continue a merge.
            for (; !continued && !atStart && sectionContainsCid(firstRow); firstRow = rows.get(index), atStart = index == 0) {
                if (index == -1) {
                    index = rows.indexOf(firstRow);
                }
                index--;
            }
            for (XmlElement next = lastRow.getNextSibling(); !continued && next != null && sectionContainsCid(next);
                    next = next.getNextSibling()) {
                lastRow = next;
            }
        }
        duplicate(names, count, firstRow, lastRow, prefix, bind,
                renumber || XmlUtils.anyMatch(list, outputSink -> outputSink.node.hasField), list, created, firstRow == lastRow);
    }

    /**
     * Copies the list items covering the sinks. The range runs from the first sink's paragraph to
     * the last one, plus any following paragraphs deeper than the first item's level. Throws
     * IllegalArgumentException when either end has no paragraph.
     */
    private void resizeList(HashSet<String> names, int count, ArrayList<OutputSink> list, String prefix, boolean bind,
            ArrayList<OutputSink> created) {
        if (resizeSingleElement(names, count, list, prefix, bind, created)) {
            return;
        }
        // Sorting by node index puts the first list item at position 0, whose level bounds the
        // range.
        list.sort(Comparator.comparingInt(outputSink -> outputSink.node.fieldRunCount));
        OutputSink first;
        int level = (first = list.get(0)).node.fieldId;
        XmlElement firstParagraph = first.node.fieldBegin;
        XmlElement next = list.get(list.size() - 1).node.fieldBegin;
        if (firstParagraph != null && next != null) {
            StyleRegistry styles = docx.numberingProcessor;
            XmlElement lastParagraph;
            // Runs at least once, so the last sink's paragraph is always included before deeper
            // following paragraphs are added.
            do {
                lastParagraph = next;
                next = next.getNextSibling();
            } while (styles.styleNumber(next) > level);
            // empty list items in the copied range keep the numbering of the first item
            if (count > 1 && firstParagraph != lastParagraph && StyleRegistry.textOf(lastParagraph).length() == 0) {
                // The numbering id is the value styles.styleIdOf returns for the first paragraph.
                String numberingId = styles.styleIdOf(firstParagraph);
                XmlElement paragraph = firstParagraph;
                do {
                    XmlElement properties;
                    if (StyleRegistry.textOf(paragraph = paragraph.getNextSibling()).length() == 0 && styles.isStyled(paragraph)
                            && (properties = paragraph.getChild(WordmlNames.paragraphPropertiesTag)) != null) {
                        XmlElement numbering;
                        if ((numbering = properties.getChild(WordmlNames.numberingPropertiesTag)) != null) {
                            if (numbering.getChild(WordmlNames.numIdTag) == null) {
                                XmlElement numId = new XmlElement(WordmlNames.numIdTag, properties.prefix);
                                numbering.addChild(numId);
                                numId.setAttribute(WordmlNames.valueAttr, numberingId);
                            }
                        } else if (styles.isListStyled(paragraph)) {
                            XmlElement newNumbering = new XmlElement(WordmlNames.numberingPropertiesTag, properties.prefix);
                            properties.addChild(newNumbering);
                            XmlElement numId = new XmlElement(WordmlNames.numIdTag, properties.prefix);
                            newNumbering.addChild(numId);
                            numId.setAttribute(WordmlNames.valueAttr, numberingId);
                        }
                    }
                } while (paragraph != lastParagraph);
            }
            duplicate(names, count, firstParagraph, lastParagraph, prefix, bind, false, list, created, false);
            return;
        }
        throw new IllegalArgumentException("Item is not a paragraph");
    }

    /**
     * Removes the given elements and every sink whose element lies inside them. Removed sinks are
     * marked and reported through created, embedded registrations inside are dropped, and table
     * cells left without a paragraph receive one.
     */
    private void removeElements(DocumentEntry part, ArrayList<XmlElement> list, ArrayList<OutputSink> created) {
        HashSet<XmlElement> removed = this.removedNodes;
        removed.clear();
        for (XmlElement xmlElement : list) {
            removed.add(xmlElement);
            xmlElement.collectDescendants(removed);
        }
        XmlElement last;
        // Climbs to the nearest ancestor that has a next sibling; that sibling marks the point
        // after which queue scanning can stop.
        for (last = list.get(list.size() - 1); last.getNextSibling() == null && last.parent != null; last = last.parent) {
        }
        XmlElement following = last.getNextSibling();
        // Dropping the embedded registration lets the relationship be registered again if its
        // chunk reappears in a later scan.
        if (hasEmbedded) {
            for (XmlElement xmlElement : removed) {
                if (WordmlNames.altChunkTag.equals(xmlElement.name)) {
                    String relationshipId;
                    if (!(relationshipId = xmlElement.getAttributeValue(XmlUtils.relationshipId)).isEmpty()) {
                        docx.embeddedFiles.remove(relationshipId);
                    }
                }
            }
        }
        ArrayList<String> touched = new ArrayList<>();
        for (Map.Entry<String, TagQueue<OutputSink>> entry : tagMap.entrySet()) {
            TagQueue<OutputSink> tagQueue = entry.getValue();
            boolean found = false;
            OutputSink outputSink = tagQueue.peek(0);
            int index = 0;
            while (outputSink != null) {
                if (removed.contains(outputSink.node.element)) {
                    if (!found) {
                        touched.add(entry.getKey());
                    }
                    // removeAt shifts later sinks down, so the next sink is peeked at the same
                    // index.
                    tagQueue.removeAt(index).removed = true;
                    if (created != null) {
                        created.add(outputSink);
                    }
                    outputSink = tagQueue.peek(index);
                    found = true;
                    continue;
                }
                index++;
                outputSink = tagQueue.peek(index);
                // Scanning a queue stops at the first sink in the same part at or past the
                // following element, relying on queue order matching document order within a part.
                if (following != null && outputSink != null && outputSink.node.part == part
                        && outputSink.node.element.compareDocumentOrder(following) >= 0) {
                    break;
                }
            }
        }
        // Only queues that lost sinks are checked for emptiness and removed.
        for (String key : touched) {
            if (tagMap.get(key).isEmpty()) {
                tagMap.remove(key);
            }
        }
        if (tagMap.size() != tagCount) {
            tagNames = tagMap.keySet().toArray(EMPTY);
            tagCount = tagMap.size();
        }
        // Parent cells are remembered before detaching, since the removed element no longer knows
        // its parent afterwards.
        HashSet<XmlElement> cells = new HashSet<>(0);
        for (XmlElement xmlElement : list) {
            XmlElement parent;
            if ((parent = xmlElement.parent) != null) {
                xmlElement.remove();
                if (WordmlNames.tableCellTag.equals(parent.name)) {
                    cells.add(parent);
                }
            }
        }
        // a table cell must contain at least one paragraph
        for (XmlElement cell : cells) {
            if (cell.getChild(WordmlNames.paragraphTag) == null) {
                XmlElement paragraph = new XmlElement(WordmlNames.paragraphTag, docx.documentPrefix);
                paragraph.addChild(new XmlElement(WordmlNames.runTag, docx.documentPrefix).addChild(new XmlElement(WordmlNames.textTag, docx.documentPrefix)));
                cell.addChild(paragraph);
            }
        }
    }

    /**
     * Copies the sibling chain from..to count - 1 times (count 0 removes it) and rescans each copy
     * with range markers for its round. single means the range is one element.
     */
    private void duplicate(HashSet<String> names, int count, XmlElement from, XmlElement to, String prefix, boolean bind,
            boolean renumber, ArrayList<OutputSink> list, ArrayList<OutputSink> created, boolean single) {
        LinkedHashSet<XmlElement> controls;
        // Inside one shared content control that lies later than from in the first sink's siblings
        // chain, the copy range becomes the control itself; since single turns false, this happens
        // at most once.
        while (count > 1 && single && hasContentControls && (controls = XmlUtils.mapToSet(list,
                (Function<OutputSink, XmlElement>) outputSink -> outputSink.node.contentControl)).size() == 1) {
            XmlElement control = controls.iterator().next();
            if (!XmlUtils.allMatch(list, outputSink -> outputSink.node.contentControl == control)
                    || list.get(0).node.siblings.indexOf(from) >= list.get(0).node.siblings.indexOf(control)) {
                break;
            }
            single = false;
            renumber = false;
            to = control;
            from = control;
        }
        ArrayList<XmlElement> chain = XmlUtils.collectChain(from, to);
        DocumentEntry part = list.get(0).node.part;
        if (count == 0) {
            removeElements(part, chain, created);
            return;
        }
        // Resizes bound XML renderers as a side effect and groups the bound sinks for page
        // reference renumbering.
        HashMap pageRefGroups = DocxTemplater.groupByPartPrefix(resizeBound(list, count));
        XmlElement last = chain.get(chain.size() - 1);
        boolean special = XmlUtils.anyMatch(chain, DocxTemplater::hasSkipElement);
        boolean withCharts = false;
        boolean withChunks = false;
        // Markers are cleared from the originals before copying so the clones do not inherit them.
        if (docx.needsPreprocess) {
            docx.clearMarkers(chain);
        }
        // Chart and chunk checks run only when the chain holds a skip element, because only then
        // do copies need their pages rendered.
        if (special) {
            for (XmlElement xmlElement : chain) {
                withCharts = withCharts || hasCharts
                        && (xmlElement.hasDescendant(ChartSeriesTemplate.chartNs) || xmlElement.hasDescendant(ChartSeriesTemplate.chartExNs));
                withChunks = withChunks || hasEmbedded && (WordmlNames.altChunkTag.equals(xmlElement.name)
                        || xmlElement.hasDescendant(WordmlNames.altChunkTag));
            }
        }
        // Rounds 1..count-1 each clone the original chain and attach the clones with
        // last.addChildren, then move last to the newest clone. count 3 gives two copies plus the
        // original.
        for (int i = 1; i < count; i++) {
            ArrayList<XmlElement> copies = new ArrayList<>(chain.size());
            for (XmlElement xmlElement : chain) {
                copies.add(new XmlElement(xmlElement));
            }
            last.insertSiblingsAfter(copies);
            if (renumber) {
                docx.numberingProcessor.assignNumbering(copies, false);
            }
            if (special) {
                docx.postProcess(copies, withCharts, withChunks);
            }
            if (pageRefGroups != null && pageRefGroups.size() > 0) {
                DocxTemplater.renumberPageRefs(copies, pageRefGroups, i);
            }
            // Round i builds markers from prefix and i, so sinks in different copies receive
            // distinct contexts.
            scan(copies, names, part, XmlUtils.buildRangeMarkers(prefix, i, bind, buffer), created);
            last = copies.get(copies.size() - 1);
        }
    }

    /**
     * For count other than 1 and with embedded content present, groups the tag names of sinks
     * bound to XML parts by their renderer and resizes each renderer's templater. Returns those
     * bound sinks, or null when there are none.
     */
    private ArrayList<OutputSink> resizeBound(ArrayList<OutputSink> list, int count) {
        if (hasEmbedded && count != 1) {
            ArrayList<OutputSink> bound;
            if ((bound = XmlUtils.filterList(list,
                    outputSink -> outputSink.xmlSource != null && outputSink.node.bindingPath != null)).isEmpty()) {
                return null;
            }
            HashMap<TemplateRenderer.EmbeddedXmlRenderer, HashSet<String>> byRenderer = new HashMap<>();
            for (OutputSink outputSink : bound) {
                DocxTemplater.PartContext part;
                if ((part = docx.getHeaderFooter(outputSink.node.bindingPath)) != null) {
                    HashSet<String> names;
                    if ((names = byRenderer.get(part.renderer)) == null) {
                        names = new HashSet<>();
                        byRenderer.put(part.renderer, names);
                    }
                    names.add(outputSink.tag.name);
                }
            }
            for (Map.Entry<TemplateRenderer.EmbeddedXmlRenderer, HashSet<String>> entry : byRenderer.entrySet()) {
                entry.getKey().engine.resize(entry.getValue().toArray(EMPTY), count);
            }
            return bound;
        }
        return null;
    }

    @Override
    public final Templater[] clone(int count) {
        Recorder[] recorders;
        DocumentTemplater[] templaters = new DocumentTemplater[(recorders = recorder.duplicate(count)).length];
        for (int i = 0; i < recorders.length; i++) {
            templaters[i] = new DocumentTemplater(this, recorders[i]);
        }
        ArrayList<OutputSink> list = new ArrayList<>(tagMap.size());
        for (TagQueue<OutputSink> tagQueue : tagMap.values()) {
            for (OutputSink outputSink : tagQueue.asList()) {
                if (outputSink.xmlSource != null) {
                    list.add(outputSink);
                }
            }
        }
        ArrayList<OutputSink> bound = resizeBound(list, count);
        XmlElement first = docx.bodyElement.getFirstChild();
        XmlElement last = docx.bodyElement.getLastChild();
        if (first != null && last != null) {
            ArrayList<DocxTemplater.RenderedPage> pages = docx.renderPages(bound, count, true, first, last, false, null);
            for (int i = 0; i < templaters.length; i++) {
                DocumentTemplater templater = templaters[i];
                int index = i;
                for (DocxTemplater.RenderedPage page : XmlUtils.filterList(pages, candidate -> candidate.index == index)) {
                    templater.scan(page.elements, null, page.part, null, null);
                }
                templater.refresh();
            }
            return templaters;
        }
        throw new IllegalArgumentException("Unable to find body element");
    }

    /**
     * Saves the package through docx.saveTo with its flag set to true.
     */
    public final void setSource(String source) {
        docx.finish(source, true);
    }

    /**
     * Scans the first sink's siblings chain from its end and returns the first structured document
     * tag that every other sink's chain also contains, or null.
     */
    private static XmlElement commonSdt(ArrayList<OutputSink> list) {
        ArrayList<XmlElement> siblings = list.get(0).node.siblings;
        for (int i = siblings.size() - 1; i >= 0; i--) {
            XmlElement element = siblings.get(i);
            if (WordmlNames.sdtTag.equals(element.name)) {
                boolean shared = true;
                for (int j = 1; shared && j < list.size(); shared = list.get(j).node.siblings.contains(element), j++) {
                }
                if (shared) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Pairs a body-level element with its index in the trimmed body list, so positions can be
     * sorted by index.
     */
    static final class IndexedNode {
        public final XmlElement node;
        public final int index;

        public IndexedNode(XmlElement node, int index) {
            this.node = node;
            this.index = index;
        }
    }

    /**
     * Parser callback that turns each parsed tag into an OutputSink using the scope set by
     * collect. It drops tags that should be skipped, inserts the rest in sorted order, and binds
     * tags found outside the resized names to an existing context.
     */
    final class MatchCollector implements TagParser.TagVisitor<OutputSink> {
        private DocumentEntry entry;
        private HashSet<String> names;
        String[] markers;
        private ArrayList<XmlElement> nodes;
        private ArrayList<OutputSink> block;
        /**
         * Last sink accepted in this scope; the sorting filter compares new sinks against it.
         */
        OutputSink currentEntry;
        private final TagQueue.ElementCheck<OutputSink> filter;

        MatchCollector() {
            currentEntry = null;
            filter = new TagQueue.ElementCheck<OutputSink>() {
                @Override
                public final boolean check(OutputSink outputSink) {
                    // The filter applies only during marker scans, where it reports whether a sink
                    // is related to the sink accepted just before.
                    return MatchCollector.this.markers != null && outputSink.isRelatedTo(MatchCollector.this.currentEntry);
                }
            };
        }

        /**
         * Must be called before each parse because the visitor is shared by every collect call.
         */
        public final void setScope(DocumentEntry entry, HashSet<String> names, String[] markers, ArrayList<XmlElement> nodes,
                ArrayList<OutputSink> block) {
            this.entry = entry;
            this.names = names;
            this.markers = markers;
            this.nodes = nodes;
            this.block = block;
        }

        @Override
        public final boolean visitTag(ParsedTag parsedTag, TagQueue<OutputSink> tagQueue) {
            DocumentTemplater owner = DocumentTemplater.this;
            // Building the sink needs the node list and shared buffer of the current scope.
            OutputSink created = OutputSink.create(parsedTag, nodes, entry, markers, owner.docx, owner.buffer);
            // skip unprocessed tags and tags inside the table of contents
            if (markers != null && created.tag.hasArg("unprocessed")
                    || markers == null && owner.lastPage != null && (block != null
                            || created.node.siblings.contains(owner.tocEntry)
                            || !created.node.element.contains(owner.lastPage)
                                    && created.node.sectionKind == TemplateNode.SectionKind.Document
                                    && owner.tocEntry.compareDocumentOrder(created.node.element) <= 0)) {
                // Returning false makes the parser leave the tag out of every queue.
                return false;
            }
            // Only accepted sinks become currentEntry, so skipped tags never steer later sorting.
            currentEntry = created;
            tagQueue.insertSorted(created, filter);
            if (created.named) {
                tagQueue.addToName(created.name, created);
            }
            // A tag found in a copy but not among the resized names is bound to the queue head's
            // context. An unnamed head is first given its last lookup key, or a fresh "_ci:s:" id
            // when it has none, so every such sink shares one context.
            if (names != null && !names.contains(parsedTag.name)) {
                OutputSink first;
                if (!(first = tagQueue.current()).named) {
                    first.bindContext(first.node.lookupKeys.length == 0 ? "_ci:s:" + owner.nextId()
                            : first.node.lookupKeys[first.node.lookupKeys.length - 1], tagQueue);
                }
                created.bindContext(first.name, tagQueue);
            }
            // block is the created list of the scan, if any, and collects every accepted sink.
            if (block != null) {
                block.add(created);
            }
            return true;
        }
    }
}
