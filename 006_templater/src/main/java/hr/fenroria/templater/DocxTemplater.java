/*
 * Repeats a chosen region of a WordprocessingML document body as several copies and gives each
 * copy its own identifiers, so the copies do not collide. The constructor scans the package once.
 * It orders the template parts, registers parts linked to custom XML properties, and locates the
 * main part and its body. It also reads footnote and endnote ids, the highest drawing id,
 * hyperlink relationships whose targets carry encoded tags, and whether bookmark ids run
 * consecutively. renderPages clones the source range once per copy, duplicates the header and
 * footer parts each copy refers to, and then calls postProcess to renumber shapes, drawings,
 * notes, embedded files and hyperlinks in that copy. finish runs last: it aligns table grid spans,
 * renders dirty renderers and renumbers bookmarks, while relIdCounter, the sequence maps and
 * counters, and the hyperlinks and embeddedFiles maps carry state between these calls.
 */
package hr.fenroria.templater;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;

/**
 * Holds one package's templating state; every renderPages, postProcess and finish call reads and
 * updates the same counters and maps, so calls on one instance build on each other.
 */
final class DocxTemplater {
    
    public final OpcPackage opcPackage;
    /**
     * Handed unchanged to every EmbeddedXmlRenderer and to the ChartPartRegistry this instance
     * creates.
     */
    final Invoker[] tagRules; 
    final Pattern pattern;
    /**
     * maxWidth and maxHeight are only passed through to the renderers and the chart registry
     * created here.
     */
    final int maxWidth;
    final int maxHeight;
    public final Function<Document, ImageInfo> imageInfoReader; 
    /**
     * Passed to the ChartPartRegistry; the shown methods do not read it otherwise.
     */
    public final Map<String,EncoderOptions> fieldValues;

    /**
     * finish iterates these as tables, realigns their cell gridSpan values against the table grid,
     * and then clears the set.
     */
    final HashSet<XmlElement> dirtyElements = new HashSet<>();
    /**
     * Footnotes part children keyed by their id attribute text; assignSequenceNumbers adds each
     * cloned note under its new id, so later lookups also find clones.
     */
    private final HashMap<String, SeqEntry> sequencesA = new HashMap<>();
    /**
     * Starts as the highest numeric footnote id and is pre-incremented for each clone, so new ids
     * continue after the existing ones.
     */
    private int seqCounterA;
    private final HashMap<String, SeqEntry> sequencesB = new HashMap<>();
    private int seqCounterB;
    final StringBuilder buffer = new StringBuilder();
    /**
     * Parts whose content type is in contentTypeOrder, sorted by that rank and then by path, with
     * the main document part always present.
     */
    public final ArrayList<DocumentEntry> parts;
    /**
     * Archive name of the main document part, used as the prefix for every element this class
     * creates in the body.
     */
    public final String documentPrefix;
    public final HashMap<String, ParsedTag[]> parsedTags = new HashMap<>();
    /**
     * Keyed by the ds:itemID of a linked custom XML properties part; each value pairs the linking
     * part with its own renderer.
     */
    public final HashMap<String, PartContext> headerFooterParts = new HashMap<>(1);
    /**
     * Last drawing (docPr) id handed out; nextRelId and numberAndRefreshDiagrams both
     * pre-increment it, so every new id is above every id seen at construction.
     */
    private int relIdCounter;
    /**
     * Its charts list decides whether chart rebinding runs, and finish delegates to its own
     * finish.
     */
    final ChartPartRegistry headerFooterWriter;
    public final StyleRegistry numberingProcessor;
    /**
     * Relationship id to relationship element; it starts with the document's hyperlink
     * relationships whose target has an encoded tag, and postProcess adds each relationship it
     * creates for a copy.
     */
    final HashMap<String, XmlElement> hyperlinks = new HashMap<>();
    /**
     * Keyed by the relationship id an altChunk element carries; an empty map skips the altChunk
     * scan in renderPages.
     */
    final HashMap<String, TemplateRenderer> embeddedFiles = new HashMap<>();
    /**
     * Last bookmarkStart id when the ids in the body ran 0, 1, 2 and so on at construction,
     * otherwise -1; finish passes it to assignSequenceNames.
     */
    private final int qMaxIndex;
    private final int rMaxIndex;
    public final TemplateRenderer.EmbeddedXmlRenderer extendedProps;
    public final TemplateRenderer.EmbeddedXmlRenderer coreProps;
    /**
     * Whether the body held VML shapes (keepTagsA) or round rectangles (keepTagsB) at
     * construction; false when there is no body, and they gate the id rewriting in postProcess.
     */
    private final boolean keepTagsA;
    private final boolean keepTagsB;
    /**
     * True when a paragraph or table row in the body, or in any header or footer, carries a textId
     * or paraId attribute; renderPages then strips those attributes from the source before
     * copying.
     */
    public final boolean needsPreprocess;
    public final DocumentEntry documentPart;
    /**
     * Path of the settings part that links custom XML properties, or null when none does;
     * customXmlAttrs then holds the tag aliases it defines.
     */
    public final String customXmlPartName;
    public final Map.Entry<String, String>[] customXmlAttrs;
    /**
     * May be null when the main part has no body element; findOrCreatePartFor then returns null,
     * and both keepTags flags stay false.
     */
    public final XmlElement bodyElement;

    /**
     * The steps run in a fixed order: headerFooterParts must be filled and bodyElement assigned
     * before findOrCreatePartFor runs, because that method reuses registered renderers and returns
     * null without a body.
     */
    public DocxTemplater(OpcPackage opcPackage, Invoker[] tagRules, Pattern pattern, int maxWidth, int maxHeight, 
            final Function<Document, ImageInfo> imageInfoReader, Map<String, EncoderOptions> fieldValues) {
        this.opcPackage = opcPackage;
        this.tagRules = tagRules; 
        this.pattern = pattern;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;        
        this.imageInfoReader = imageInfoReader;
        this.fieldValues = fieldValues;
        
        this.parts = opcPackage.findPartsFor(contentTypeOrder.keySet());
        // Ranks by content type first, then shorter path, then lexical order. For example,
        // word/header2.xml sorts before word/header10.xml, where a plain string comparison would
        // put header10 first.
        this.parts.sort((a,b) -> {
            final int orderA = contentTypeOrder.get(opcPackage.getOverride("/"+a.path).contentType);
            final int orderB = contentTypeOrder.get(opcPackage.getOverride("/"+b.path).contentType);
            if (orderA != orderB) {
                return orderA - orderB;
            }
            if (a.path.length() != b.path.length()) {
                return a.path.length() - b.path.length();
            }
            return a.path.compareTo(b.path);
        });

        // These defaults stay in place when no settings part has a customXmlProps relationship.
        Map.Entry<String, String>[] attrs = TagParser.EMPTY_ENTRIES;
        String itemName = null;
        // Every part's relationships are checked for customXmlProps; the target path is resolved
        // against the part's own path, and a missing target part is skipped.
        for (final DocumentEntry part : opcPackage.parts) {
            for (final XmlElement rel : opcPackage.getRelationships(part.path)) {
                if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps"
                        .equals(rel.getAttributeValue(OpcPackage.typeAttribute))) {
                    final DocumentEntry propsPart = opcPackage.getPart(XmlUtils.resolveRelativePath(part.path,
                            rel.getAttributeValue(OpcPackage.targetAttribute)), false);
                    if (propsPart != null) {
                        final String id = propsPart.requireArchive().rootElement.getAttribute("ds:itemID");
                        // An empty itemID registers nothing. A settings part records its path and
                        // tag aliases, and any later settings match overwrites them; other
                        // parts get a renderer with a no-op log.
                        if (!id.isEmpty()) {
                            if (part.isSettings()) {
                                itemName = part.path;
                                attrs = OpcPackage.getAliases(part.requireArchive().rootElement);                                
                            } else {
                                headerFooterParts.put(id, new PartContext(part, new TemplateRenderer.EmbeddedXmlRenderer(null, part, tagRules, pattern, opcPackage, maxWidth, maxHeight, TemplateLog.noOpRecorder)));
                            }
                        }
                    }
                }
            }
        }
        this.customXmlAttrs = attrs;
        this.customXmlPartName = itemName;
        
        // Looks the main part up by the standard or macro-enabled main content type, with
        // word/document.xml also passed to the lookup.
        this.documentPart = opcPackage.getMainDocument(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                "application/vnd.ms-word.document.macroEnabled.main+xml", "word/document.xml");        
        // Appended at the end when the sort did not include it, so the main part is always in
        // parts.
        if (!parts.contains(documentPart)) {
            parts.add(documentPart);
        }

        this.bodyElement = documentPart.getTree().getChild(WordmlNames.bodyTag);

        // Only the first footnotes and endnotes parts are used; a missing one becomes null, for
        // which registerBookmarks returns 0.
        final ArrayList<DocumentEntry> footnotesParts = opcPackage.findPartsFor(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml");
        final ArrayList<DocumentEntry> endnotesParts = opcPackage.findPartsFor(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.endnotes+xml");
        final DocumentEntry footnotesPart = footnotesParts.isEmpty() ?null :footnotesParts.get(0);
        final DocumentEntry endnotesPart = endnotesParts.isEmpty() ?null :endnotesParts.get(0);

        documentPrefix = documentPart.getArchiveName();
        
        this.headerFooterWriter = new ChartPartRegistry("word", opcPackage, tagRules, pattern, 
                maxWidth, maxHeight, imageInfoReader, fieldValues);
        // The numbering part is taken from the sorted parts by its fixed path, and all style parts
        // are handed over as well.
        this.numberingProcessor = new StyleRegistry(opcPackage, XmlUtils.findFirst(this.parts,p -> "word/numbering.xml".equals(p.path)), 
                opcPackage.findPartsFor("application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml"));
        
        // Runs only after headerFooterParts is filled, so a property part already linked to custom
        // XML reuses that renderer instead of getting a second one.
        this.extendedProps = findOrCreatePartFor("application/vnd.openxmlformats-officedocument.extended-properties+xml");
        this.coreProps = findOrCreatePartFor("application/vnd.openxmlformats-package.core-properties+xml");
        
        // maxSeqIndex returns the highest docPr id plus one, and each header or footer feeds that
        // result back in. For example, document ids up to 5 give 6, and a header with id 8 then
        // gives 9, so the first new id is 10.
        int relIdCounter = maxSeqIndex(documentPart.getTree(), -1);
        boolean removable = false;
        for (final DocumentEntry part : opcPackage.findPartsFor(headerFooterTypes)) {
            relIdCounter = maxSeqIndex(part.getTree(), relIdCounter);
            if (!removable) {
                // Once one header or footer has a marked paragraph, the remaining parts are not
                // searched for markers.
                removable = part.getTree().anyMatch(this::paragraphWithRsidAttr);
            }
        }
        // Only the main part's hyperlink relationships whose Target holds an encoded tag are kept,
        // keyed by their Id.
        final DocumentEntry docRels = opcPackage.getRelsPart(documentPart.path);
        if (docRels != null) {
            final LinkedHashSet<XmlElement> docRelElements = new LinkedHashSet<>();
            docRels.getTree().collectDescendants(docRelElements);
            for (final XmlElement rel : docRelElements) {
                if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink"
                        .equals(rel.getAttributeValue(OpcPackage.typeAttribute))
                        && ParsedTag.hasEncodedTag(rel.getAttributeValue(OpcPackage.targetAttribute))) {
                    hyperlinks.put(rel.getAttributeValue(OpcPackage.idAttribute), rel);
                }
            }
        }
        this.relIdCounter = relIdCounter;
        // Each call fills its map and returns the highest numeric note id, or 0 when the part is
        // absent.
        seqCounterA = registerBookmarks(footnotesPart,sequencesA);
        seqCounterB = registerBookmarks(endnotesPart,sequencesB);  
        // Captured before any copying so finish can tell whether bookmark ids were consecutive in
        // the template.
        qMaxIndex = readSequenceIndex(documentPart.getTree(), WordmlNames.bookmarkStartTag);
        rMaxIndex = readSequenceIndex(documentPart.getTree(), WordmlNames.bookmarkEndTag);

        if (bodyElement != null) {
            keepTagsA = bodyElement.hasDescendant(WordmlNames.vmlShapeTag);
            keepTagsB = bodyElement.hasDescendant(WordmlNames.vmlRoundRectTag);
            // The body is searched only if no header or footer already had marker attributes.
            removable = removable || bodyElement.anyMatch(this::paragraphWithRsidAttr);
        } else {
            keepTagsA = false;
            keepTagsB = false;        
        }
        this.needsPreprocess = removable;
    }

    /**
     * Parses the bytes with the package's parser and wraps the resulting DOM document as an
     * XmlElement tree.
     */
    public XmlElement parseRelsXml(byte[] xml) {
        return XmlElement.fromDocument(opcPackage.toXmlDocument(xml));
    }

    /**
     * Content type to sort rank; the static block assigns 0 to header, 1 to main document, 2 to
     * footer, 3 to numbering and 4 to macro-enabled main.
     */
    private static final HashMap<String, Integer> contentTypeOrder = new HashMap<>();  
    private static final HashSet<String> headerFooterTypes = new HashSet<>(Arrays.asList(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml"
            ));    
    
    static {
        for (final String type : Arrays.asList(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml",
                "application/vnd.ms-word.document.macroEnabled.main+xml"
                )) {
            // The rank is the map size before insertion, so ranks follow the list order starting
            // at 0.
            contentTypeOrder.put(type, contentTypeOrder.size());
        }
    }
    
    /**
     * Uses the first part of the given type. A renderer already registered for that exact entry is
     * returned, and finish skips these two renderers in its header-footer loop, so each part is
     * rendered once.
     */
    private TemplateRenderer.EmbeddedXmlRenderer findOrCreatePartFor(final String contentType) {
        final ArrayList<DocumentEntry> list = opcPackage.findPartsFor(contentType);
        if (list.isEmpty() || bodyElement == null) {
            return null;
        }
        final DocumentEntry entry = list.get(0);
        PartContext ctx = null;
        for (final PartContext oldCtx : headerFooterParts.values()) {
            if (oldCtx.part == entry) {
                ctx = oldCtx;
                break;
            }
        }
        return ctx != null ?ctx.renderer :new TemplateRenderer.EmbeddedXmlRenderer(
                null, entry, tagRules, pattern, opcPackage, maxWidth, maxHeight, TemplateLog.noOpRecorder);
    }

    /**
     * True only for paragraphs and table rows that carry a textId or paraId attribute.
     */
    private boolean paragraphWithRsidAttr(final XmlElement checked) {
        return 
                (WordmlNames.paragraphTag.equals(checked.name) || WordmlNames.tableRowTag.equals(checked.name)) 
                && (checked.getAttribute(WordmlNames.textIdTag) != null 
                || checked.getAttribute(WordmlNames.paraIdTag) != null);
    }

    /**
     * Reads only the top-level children of the part. Children whose id parses to a non-negative
     * number are stored by id, and the largest number is returned. For example, ids 0, 1 and 3
     * store three entries and return 3.
     */
    private static int registerBookmarks(
            final DocumentEntry partHavingSequences, final HashMap<String, SeqEntry> map) {
        if (partHavingSequences == null) {
            return 0;
        }
        
        int maxIndex = 0;
        for (final XmlElement ref : partHavingSequences.getTree().getChildren()) {            
            final String key = ref.getAttributeValue(WordmlNames.idAttr);
            if (!key.isEmpty()) {
                final int n = XmlUtils.parseDigitsRange(0, key, key.length());
                if (n >= 0) {
                    if (n > maxIndex) {
                        maxIndex = n;
                    }
                    map.put(key, new SeqEntry(ref));
                }
            }
        }
        return maxIndex;        
    }

    /**
     * An element without an id gets null instead of a map lookup with an empty key; the same holds
     * for findEntryB with endnotes.
     */
    public SeqEntry findEntryA(final XmlElement ref) {
        final String id = ref.getAttributeValue(WordmlNames.idAttr);
        return id.isEmpty() ?null :sequencesA.get(id);
    }
    
    public SeqEntry findEntryB(final XmlElement ref) {
        final String id = ref.getAttributeValue(WordmlNames.idAttr);
        return id.isEmpty() ?null :sequencesB.get(id);
    }

    /**
     * A null id returns null without touching the map.
     */
    public PartContext getHeaderFooter(final String id) {
        return id != null ?headerFooterParts.get(id) :null;
    }

    /**
     * The core properties renderer maps to a fixed identifier string. Other renderers are found by
     * identity in a linear scan of headerFooterParts, and null means the renderer is not
     * registered.
     */
    public String findPartId(final TemplateRenderer.EmbeddedXmlRenderer renderer) {
        if (renderer == coreProps) {
            return "{6C3C8BC8-F283-45AE-878A-BAB7291924A1}";
        }
        for (final Map.Entry<String, PartContext> entry : headerFooterParts.entrySet()) {
            if (entry.getValue().renderer == renderer) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Shares relIdCounter with numberAndRefreshDiagrams, so ids from both sources never repeat.
     */
    public int nextRelId() {
        return ++relIdCounter;
    }

    /**
     * Result of adding an image: relationship id, file extension, 1-based position among the
     * parent's image relationships, and size in EMU.
     */
    public static final class ImagePlacement {
        public final String relId;
        public final String extension;
        public final int index;
        public final long width;
        public final long height;
        
        public ImagePlacement(String relId, String extension, int index, long width, long height) {
            this.relId = relId;
            this.extension = extension;
            this.index = index;
            this.width = width;
            this.height = height;
        }
    }
    
    /**
     * Registers the extension's content type, stores the bytes as a new media part and links it
     * from the parent part. For example, an image 192 pixels wide at a resolution of 96 yields
     * 1828800 EMU.
     */
    public ImagePlacement addImageFromInfo(final ImageInfo info, final String parentPartName) {
        opcPackage.addDefault(info.extension, "image/" + info.extension);
        final DocumentEntry imagePart = opcPackage.addPart("word/media/image", 0, 
                ("image/" + info.extension), info.content, "." + info.extension);
        final XmlElement parentRels = opcPackage.getOrCreateRelsPart(parentPartName).getTree();        
        // Counted before addRelationship, so a parent that already has 2 image relationships
        // yields index 3 for the new one.
        final int idx = XmlUtils.countMatches(parentRels.getChildren(), c -> "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(c.getAttributeValue(OpcPackage.typeAttribute))) + 1;
        final String relId = opcPackage.addRelationship(parentPartName, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", imagePart);        
        //EMU = inches * 914400, pixels => inches = pixels / physical resolution
        return new ImagePlacement(relId, imagePart.name, idx,
                (long) (914400L * info.width / info.horizontalResolution),
                (long) (914400L * info.height / info.verticalResolution)
                );
    }
    
    /**
     * Same flow as addImageFromInfo for an SVG document, except that the size comes from the
     * SvgImage unchanged.
     */
    public ImagePlacement addImageFromDocument(final Document svgDoc, final String parentPartName) {
        final OpcPackage.SvgImage image = opcPackage.addSvgImage("word/media/image", svgDoc);
        final XmlElement parentRels = opcPackage.getOrCreateRelsPart(parentPartName).getTree();        
        final int idx = XmlUtils.countMatches(parentRels.getChildren(), c -> "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(c.getAttributeValue(OpcPackage.typeAttribute))) + 1;
        String relId = opcPackage.addRelationship(parentPartName, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", image.part);        
        return new ImagePlacement(relId, image.part.name, idx, image.width, image.height);        
    }

    /**
     * Keys carry a leading dot and are lower case, so lookups lower-case the extension first.
     */
    private static final HashMap<String, String> extensionMimeTypes = new HashMap<>();
    static {
        extensionMimeTypes.put(".doc","application/msword");
        extensionMimeTypes.put(".docm","application/vnd.ms-word.document.macroEnabled.12");
        extensionMimeTypes.put(".docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        extensionMimeTypes.put(".dot","application/msword");
        extensionMimeTypes.put(".dotm","application/vnd.ms-word.template.macroEnabled.12");
        extensionMimeTypes.put(".dotx","application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        extensionMimeTypes.put(".htm","text/html");
        extensionMimeTypes.put(".html","text/html");
        extensionMimeTypes.put(".mht","message/rfc822");
        extensionMimeTypes.put(".rtf","application/rtf");
        extensionMimeTypes.put(".txt","text/plain");
        extensionMimeTypes.put(".xht","application/xhtml+xml");
        extensionMimeTypes.put(".xhtml","application/xhtml+xml");
        extensionMimeTypes.put(".xml","application/xml");
    }
    
    /**
     * Stores a document file as an aFChunk target of the main part and returns the new
     * relationship id. A missing or unlisted extension throws IllegalArgumentException, and a read
     * failure is rethrown as UncheckedIOException.
     */
    public String addEmbeddedFile(final File file) {
        final String fileName = file.getName();
        String extension = Utils.getExtension(fileName);
        if (extension.isEmpty()) {
            throw new IllegalArgumentException("Unknown file extension");
        }
        String contentType = extensionMimeTypes.get(extension.toLowerCase(Locale.ROOT));
        if (contentType == null) {
            throw new IllegalArgumentException("Unsupported file extension: " + extension);
        }
        // The lookup keys start with a dot, so substring(1) drops it before registering the
        // extension.
        opcPackage.addDefault(extension.substring(1), contentType);
        final byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Extensions starting with .do (doc, docm, docx, dot, dotm, dotx) pass flags 0, every
        // other listed type passes 8.
        final int flags = extension.toLowerCase(Locale.ROOT).startsWith(".do") ? 0 : 8;
        final DocumentEntry embeddedPart = opcPackage.addPart("word/embeddings/file",
                flags, contentType, content, extension);    
        return opcPackage.addRelationship(documentPart.path,
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/aFChunk", embeddedPart);
    }
    
    /**
     * Passes the parent element's own parent, not the element itself, to addMedia;
     * addMediaFromDocument does the same and also supplies imageInfoReader.
     */
    public void addMediaFromInfo(final String name, final XmlElement parent, final ImageInfo image) {    
        opcPackage.replaceImage("word/media", name, parent.parent, image);
    }
    
    public void addMediaFromDocument(final String name, final XmlElement parent, final Document image) {    
        opcPackage.replaceWithSvg("word/media", name, parent.parent, image, imageInfoReader);
    }

    /**
     * Produces copiesCount copies of the range between the anchors. Each copy yields one
     * RenderedPage for its body elements, followed by one RenderedPage for each header or footer
     * part created for it, all with the copy's index. lastSection stops the backward search for
     * the start.
     */
    public ArrayList<RenderedPage> renderPages(final ArrayList<OutputSink> sinks, 
            final int copiesCount, boolean keepTags, final XmlElement startAnchor, final XmlElement endAnchor, 
            boolean insertPageBreaks, final XmlElement lastSection) {
        // The body's last child is checked for being section properties and may be copied into
        // each new section; an empty body throws.
        final XmlElement lastSectPr = bodyElement.getLastChild();
        if (lastSectPr == null) {
            throw new IllegalArgumentException("Unable to find body element");
        }

        XmlElement startAfter = null;
        XmlElement endBefore = null;
        
        // With keepTags the range is bounded by page breaks and a section is always added;
        // otherwise section boundaries are tried first.
        boolean addSection = keepTags;
        boolean reuseSection = WordmlNames.sectionPropertiesTag.equals(lastSectPr.name);
        if (!keepTags) {
            startAfter = findSectionBoundary(startAnchor, false, lastSection);
            endBefore = findSectionBoundary(endAnchor ,true, null);
            // If a start section is found but no end section, the end falls back to a page-break
            // anchor, and tags are kept unless that anchor is the body's final section properties.
            // If no start section is found, the code falls back to page breaks entirely.
            if (startAfter != null) {
                if (endBefore == null) {
                    endBefore = findPageBreakAnchor(endAnchor, true, null);
                    keepTags = lastSectPr != endBefore;
                }
            } else {
                keepTags = true; //fallback
            }
            // With no end boundary a section is added only when the body ends in section
            // properties. With one, a section is added only if the end boundary holds no section
            // properties of its own.
            addSection = endBefore == null ?reuseSection
                    : !endBefore.hasDescendant(WordmlNames.sectionPropertiesTag);
        }
        if (keepTags) {
            startAfter = startAfter != null ?startAfter 
                    : findPageBreakAnchor(startAnchor, false, lastSection);
            endBefore = endBefore != null ?endBefore 
                    : findPageBreakAnchor(endAnchor, true, null);
        }
        // When the range ends on the body's final section properties, the end steps back one
        // sibling so copies go before it; in every other case reuseSection is cleared.
        if (lastSectPr == endBefore && reuseSection) {
            endBefore = endBefore.getPreviousSibling();
        } else {
            reuseSection = false;
        }
        // No page-break paragraph is added when the final section is reused.
        insertPageBreaks = insertPageBreaks && !reuseSection;
                
        // The elements XmlUtils.collectChain returns between the two anchors form the template
        // that every copy clones.
        final ArrayList<XmlElement> source = XmlUtils.collectChain(startAfter, endBefore);
        
        // Data-binding paths are renumbered only when tags are kept and custom XML parts were
        // registered; otherwise the map stays null and renumbering is skipped.
        final HashMap<String, PathIndex> seqPathMap = keepTags && headerFooterParts.size() > 0 
                ? groupByPartPrefix(sinks) : null;
        final ArrayList<XmlElement> collect = new ArrayList<XmlElement>();
        boolean hasCharts = false;
        boolean hasEmbeds = false;
        final boolean needsEmbeds = !embeddedFiles.isEmpty();
        final boolean needsCharts = !headerFooterWriter.bindings.isEmpty();
        
        // Markers are stripped from the source before cloning, so no copy inherits the template's
        // textId or paraId values.
        if (needsPreprocess) {
            clearMarkers(source);
        }
        // One pass decides whether copies need embedded-file linking or chart rebinding, and
        // collects every header and footer reference in the range.
        for (final XmlElement part : source) {
            hasEmbeds = hasEmbeds || (needsEmbeds 
                    && WordmlNames.altChunkTag.equals(part.name)
                    && embeddedFiles.containsKey(part.getAttributeValue(XmlUtils.relationshipId)));
            hasCharts = hasCharts || (needsCharts && (part.hasDescendant(ChartSeriesTemplate.chartNs)
                    || part.hasDescendant(ChartSeriesTemplate.chartExNs)));
            part.forEachDescendant(d -> {
                if (WordmlNames.headerReferenceTag.equals(d.name)
                        || WordmlNames.footerReferenceTag.equals(d.name)) {
                    collect.add(d);
                }
            });
        }        
        // A reused final section also counts, since its header and footer references apply to the
        // copies.
        if (reuseSection) {
            hasEmbeds = hasEmbeds || (needsEmbeds 
                    && WordmlNames.altChunkTag.equals(lastSectPr.name)
                    && embeddedFiles.containsKey(lastSectPr.getAttributeValue(XmlUtils.relationshipId)));
            hasCharts = hasCharts || (needsCharts && (lastSectPr.hasDescendant(ChartSeriesTemplate.chartNs)
                    || lastSectPr.hasDescendant(ChartSeriesTemplate.chartExNs)));
            lastSectPr.forEachDescendant(d -> {
                if (WordmlNames.headerReferenceTag.equals(d.name)
                        || WordmlNames.footerReferenceTag.equals(d.name)) {
                    collect.add(d);
                }
            });
        }
        // Only references with a relationship id get a slot, and each slot yields one new part per
        // copy.
        ArrayList<HeaderFooterSlot> headerFooterSlots = new ArrayList<HeaderFooterSlot>();
        for (final XmlElement ref : collect) {
            if (ref.hasAttribute(XmlUtils.relationshipId)) {
               headerFooterSlots.add(new HeaderFooterSlot(ref));
            }
        }
                
        final ArrayList<RenderedPage> result = new ArrayList<>();
        final HashMap<String, String> renames = new HashMap<>();
        DocumentEntry[] hfParts = null;
        
        for (int i = 0; i < copiesCount; i++) {
            // A paragraph holding a run with a page break is placed after the current end and
            // becomes the new end.
            if (insertPageBreaks) {
                XmlElement currentPara = new XmlElement(WordmlNames.paragraphTag, documentPrefix);
                endBefore.insertAfter(currentPara);
                XmlElement currentPageBreak = new XmlElement(WordmlNames.breakTag, documentPrefix);
                currentPageBreak.setAttribute(WordmlNames.typeAttr, "page");
                XmlElement currentRun = new XmlElement(WordmlNames.runTag, documentPrefix);
                currentPara.addChild(currentRun);
                currentRun.addChild(currentPageBreak);
                endBefore = currentPara;
            }
            // A new paragraph whose properties hold a copy of the final section properties closes
            // the previous section.
            if (addSection) {
                XmlElement currentPara = new XmlElement(WordmlNames.paragraphTag, documentPrefix);
                endBefore.insertAfter(currentPara);
                XmlElement currentPageProps = new XmlElement(WordmlNames.paragraphPropertiesTag, documentPrefix);
                currentPara.addChild(currentPageProps);
                endBefore = currentPara;
                final XmlElement currentSection = new XmlElement(lastSectPr);
                currentPageProps.addChild(currentSection);
            }
            // Clones the source elements through the XmlElement copy constructor, so the template
            // itself stays untouched for the next iteration.
            ArrayList<XmlElement> currentCopy = new ArrayList<>(source.size());
            for (final XmlElement elem : source) {
                currentCopy.add(new XmlElement(elem));
            }
            endBefore.insertSiblingsAfter(currentCopy);
            // The last cloned element becomes endBefore, so the next copy's break, section and
            // elements follow this copy.
            endBefore = currentCopy.get(currentCopy.size() - 1);

            // Copy i shifts binding positions by i + 1, so the first copy moves one item past the
            // template's position.
            if (seqPathMap != null) {
                renumberPageRefs(currentCopy, seqPathMap, i + 1);
            }
            result.add(new RenderedPage(i, currentCopy, documentPart));

            // renames is cleared each iteration and then maps each old header or footer
            // relationship id to the one created for this copy.
            renames.clear();
            hfParts = createHeaderFooterParts(documentPart,headerFooterSlots,renames);
            if (!renames.isEmpty()) {
                for (final XmlElement part : currentCopy) {
                    applyRenames(renames, part);
                }
                // The body's final section properties also receive the renames when sections are
                // added.
                if (addSection) {
                    applyRenames(renames, lastSectPr);
                }
            }
            // Numbering is assigned to the copy before postProcess renumbers the rest of its ids.
            numberingProcessor.assignNumbering(currentCopy, true);
            postProcess(currentCopy, hasCharts, hasEmbeds);
            for (final DocumentEntry hfEntry : hfParts) {
                final ArrayList<XmlElement> list = new ArrayList<>(1);
                list.add(hfEntry.getTree());
                result.add(new RenderedPage(i, list, hfEntry));
            }
        }
        return result;        
    }
    
    /**
     * Gives the elements of one copy fresh ids. collectedA and collectedB are reused scratch lists
     * cleared on entry, and the hasCharts and hasEmbeds flags come from the scan in renderPages.
     */
    public void postProcess(final ArrayList<XmlElement> pageElements, final boolean hasCharts, final boolean hasEmbeds) {
        
        final ArrayList<XmlElement> collectedA = this.collectedA;
        collectedA.clear();
        if (keepTagsA) {
            for (final XmlElement root : pageElements) {
                root.collectDescendantsNamed(WordmlNames.vmlShapeTag, collectedA);
            }
        }

        // Each shape type gets a new "_x" plus UUID id. Every collected shape whose type attribute
        // equals "#" and the old id is pointed at the new type id and gets a new "_x" plus UUID id,
        // which replaces "#" and its old id inside its children's style attributes.
        if (collectedA.size() > 0) {            
            final ArrayList<XmlElement> collectedB = this.collectedB;
            collectedB.clear();
            for (final XmlElement root : pageElements) {
                root.collectDescendantsNamed(WordmlNames.vmlShapeTypeTag, collectedB);
            }

            for (final XmlElement shapeType : collectedB) {
                final String newId = "_x" + UUID.randomUUID();
                final String oldRef = "#" + shapeType.getAttributeValue(XmlUtils.idAttribute);
                shapeType.setAttribute(XmlUtils.idAttribute, newId);
                for (final XmlElement shape : XmlUtils.filterList(collectedA, c -> oldRef.equals(c.getAttributeValue(SpreadsheetTags.type)))) {
                    final String oldId = shape.getAttributeValue(XmlUtils.idAttribute);
                    final String newShapeId = "_x" + UUID.randomUUID();
                    final String oldId1 = "#" + oldId;
                    final String newId1 = "#" + newShapeId;
                    shape.setAttribute(SpreadsheetTags.type, "#" + newId);
                    shape.setAttribute(XmlUtils.idAttribute, newShapeId);
                    shape.forEachChild(c -> {
                        final XmlElement.XmlAttribute attr = c.getAttribute(styleTag);
                        if (attr != null && attr.getValue2().contains(oldId1)) {
                            attr.setValue(attr.getValue2().replace(oldId1, newId1));
                        }
                    });
                }
            }
        }
        
        // Round rectangles simply get a new "_rect" plus UUID id when they have one.
        collectedA.clear();
        if (keepTagsB) {
            for (final XmlElement root : pageElements) {
                root.collectDescendantsNamed(WordmlNames.vmlRoundRectTag, collectedA);
            }
        }
        for (final XmlElement shape : collectedA) {
            final XmlElement.XmlAttribute attr = shape.getAttribute(XmlUtils.idAttribute);
            if (attr != null) {
                final String newId = "_rect" + UUID.randomUUID();
                attr.setValue(newId);
            }
        }
        
        if (hasCharts) {
            headerFooterWriter.rebindCharts(pageElements,documentPart,documentPart);
        }
        if (hasEmbeds) {
            linkEmbeddedFiles(pageElements);
        }
        // Runs only when the footnotes or endnotes part had a numeric id above 0 or notes were
        // already cloned.
        if (seqCounterA != 0 || seqCounterB != 0) {
            assignSequenceNumbers(pageElements);
        }

        // Every drawing in the copy gets the next drawing id, and diagram data parts it references
        // are duplicated.
        final ArrayList<XmlElement> imageIds = XmlUtils.collectByName(pageElements, WordmlNames.docPrTag);
        relIdCounter = numberAndRefreshDiagrams(imageIds, relIdCounter);

        // For each hyperlink whose id is registered, a new relationship copies the old Type,
        // Target and any TargetMode, and the link is pointed at it. The new id is registered too,
        // so three copies of one link yield three relationships.
        if (hyperlinks.size() > 0) {
            for (final XmlElement link : XmlUtils.collectByName(pageElements, WordmlNames.hyperlinkTag)) {                
                final String oldId = link.getAttributeValue(XmlUtils.relationshipId);
                if (!oldId.isEmpty()) {
                    final XmlElement oldRel = hyperlinks.get(oldId);
                    if (oldRel != null) {
                        final String newId = opcPackage.nextRelationshipId(documentPart.path);
                        final XmlElement newRel = opcPackage.addRelationship(documentPart.path,
                                oldRel.getAttributeValue(OpcPackage.typeAttribute),
                                oldRel.getAttributeValue(OpcPackage.targetAttribute), newId);
                        final String targetMode = oldRel.getAttributeValue(OpcPackage.targetModeAttribute);
                        if (targetMode.length() > 0) {
                            newRel.setAttribute(OpcPackage.targetModeAttribute, targetMode);
                        }
                        hyperlinks.put(newId, newRel);
                        link.setAttribute(XmlUtils.relationshipId, newId);
                    }
                }
            }
        }
    }

    /**
     * For each altChunk whose renderer is dirty and has tags, the renderer renders, its part is
     * copied under word/embeddings with its current content type, and the altChunk is pointed at a
     * new relationship of the old type.
     */
    private void linkEmbeddedFiles(final ArrayList<XmlElement> pageElements) {
        for (final XmlElement root : pageElements) {
            root.forEachNamed(WordmlNames.altChunkTag, altChunk -> {
                        final XmlElement.XmlAttribute idAttr = altChunk.getAttribute(XmlUtils.relationshipId);
                        if (idAttr != null) {
                            final TemplateRenderer fileRenderer = embeddedFiles.get(idAttr.getValue2());
                            if (fileRenderer != null && fileRenderer.dirty && !fileRenderer.tags.isEmpty()) {
                                final XmlElement oldRel = opcPackage.findRelationship(documentPart, idAttr.getValue2());
                                fileRenderer.render();
                                final String newContentType = opcPackage.getOverride("/" + fileRenderer.entry.path).contentType;
                                final DocumentEntry partCopy = opcPackage.copyPart("word/embeddings", "file", newContentType, fileRenderer.entry);
                                final String newId = opcPackage.addRelationship(documentPart.path, oldRel.getAttributeValue(OpcPackage.typeAttribute), partCopy);
                                idAttr.setValue(newId);
                            }
                        }
            });
        }
    }
    
    /**
     * Walks every descendant of each root, so nested paragraphs and rows lose their markers too.
     */
    public void clearMarkers(final ArrayList<XmlElement> parts) {        
        for (final XmlElement root : parts) {
            root.forEachDescendant(this::clearMarkerAttrs);
        }
    }

    /**
     * Only paragraphs and table rows lose textId and paraId; other elements are left alone.
     */
    private void clearMarkerAttrs(XmlElement node) {
        if (!WordmlNames.paragraphTag.equals(node.name)
               && !WordmlNames.tableRowTag.equals(node.name)) {            
            return;
        }
        node.removeAttribute(WordmlNames.textIdTag);
        node.removeAttribute(WordmlNames.paraIdTag);
    }

    /**
     * Each note reference with a registered id clones that note with the next counter value and
     * points the reference at the clone. For example, with a highest footnote id of 3, two
     * references become 4 and 5.
     */
    private void assignSequenceNumbers(final ArrayList<XmlElement> parts) {
        for (final XmlElement ref : XmlUtils.collectByName(parts, WordmlNames.footnoteReferenceTag)) {
            final SeqEntry oldEntry = findEntryA(ref);
            if (oldEntry != null) {
                final SeqEntry newEntry = oldEntry.cloneWithSeq(++seqCounterA);
                sequencesA.put(newEntry.id, newEntry);
                ref.setAttribute(WordmlNames.idAttr, newEntry.id);
            }
        }
        for (final XmlElement ref : XmlUtils.collectByName(parts, WordmlNames.endnoteReferenceTag)) {
            final SeqEntry oldEntry = findEntryB(ref);
            if (oldEntry != null) {
                final SeqEntry newEntry = oldEntry.cloneWithSeq(++seqCounterB);
                sequencesB.put(newEntry.id, newEntry);
                ref.setAttribute(WordmlNames.idAttr, newEntry.id);
            }
        }
    }

    /**
     * For each slot the old relationship is found by id, and its Target file name is resolved
     * under word/. The part is copied as a header or footer named by slot.partPrefix, drawing ids
     * inside it are renumbered, and a new relationship is added. The returned array is in slot
     * order, and renames maps old id to new.
     */
    private DocumentEntry[] createHeaderFooterParts(final DocumentEntry documentEntry, ArrayList<HeaderFooterSlot> headerFooterSlots, 
            final HashMap<String, String> renames) {
        final DocumentEntry[] result = new DocumentEntry[headerFooterSlots.size()];
        
        ArrayList<XmlElement> relationships = opcPackage.getRelationships(documentEntry.path);
        for (int i = 0; i < headerFooterSlots.size(); i++) {
            final HeaderFooterSlot slot = headerFooterSlots.get(i);
            String oldPartId = slot.attribute.getValue2();
            XmlElement oldRel = XmlUtils.findFirst(relationships, p -> oldPartId.equals(p.getAttributeValue(OpcPackage.idAttribute)));
            String oldRelTarget = "word/" + Utils.getFileName(oldRel.getAttributeValue(OpcPackage.targetAttribute));
            final DocumentEntry oldPart = opcPackage.getPart(oldRelTarget, true);
            final DocumentEntry newPart = opcPackage.copyPart("word", slot.partPrefix, 
                    slot.isHeader ? "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml"
                            : "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", oldPart);
            relIdCounter = numberAndRefreshDiagrams(newPart.getTree().findDescendants(WordmlNames.docPrTag), relIdCounter);
            final String newPartId = opcPackage.addRelationship(documentEntry.path, slot.relType, newPart);
            renames.put(oldPartId, newPartId);
            result[i] = newPart;
        }
        return result;
    }

    /**
     * Matches the path's file name exactly against the main part's relationship Targets. It
     * returns the first headerReference or footerReference using that relationship's id, and
     * throws when nothing matches.
     */
    public XmlElement findHeaderFooter(final String path) {
        String fileName = Utils.getFileName(path);        
        for (final XmlElement rel : opcPackage.getRelationships(documentPart.path)) {
            if (fileName.equals(rel.getAttributeValue(OpcPackage.targetAttribute))) {
                final String type = rel.getAttributeValue(OpcPackage.typeAttribute);
                final String relId = rel.getAttributeValue(OpcPackage.idAttribute);
                if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header".equals(type)) {
                    final XmlElement r = XmlUtils.findFirst(documentPart.getTree().
                            findDescendants(WordmlNames.headerReferenceTag),c -> relId.equals(c.getAttributeValue(XmlUtils.relationshipId)));
                    if (r != null) {
                        return r;
                    }
                } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer".equals(type)) {
                    final XmlElement r = XmlUtils.findFirst(documentPart.getTree().
                            findDescendants(WordmlNames.footerReferenceTag),c -> relId.equals(c.getAttributeValue(XmlUtils.relationshipId)));
                    if (r != null) { 
                        return r;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Can't find header or footer " + path);
    }
    
    private static final InternedKey styleTag = InternedKey.of("style");
    
    /**
     * Each drawing gets the next counter value as its id. For example, a counter of 10 and three
     * drawings gives ids 11, 12 and 13 and returns 13.
     */
    private int numberAndRefreshDiagrams(final List<XmlElement> drawings, int counter) {
        for (final XmlElement docPr : drawings) {

            final String newId = Integer.toString(++counter);
            docPr.setAttribute(XmlUtils.idAttribute,newId);

            for (final XmlElement relIds : docPr.parent.findDescendants(WordmlNames.relIdsTag)) {
                String oldDmId = relIds.getAttributeValue(WordmlNames.dmTag);
                // A relIds element with a dm value has its diagram data part copied, its
                // connection elements given new modelId values of the form {UUID in upper case},
                // and its dm reference pointed at a new relationship of the same type.
                if (!oldDmId.isEmpty()) { //SmartArt diagram data
                    final XmlElement oldDmRel = opcPackage.findRelationship(documentPart, oldDmId);
                    if (oldDmRel != null) {
                        String oldDmPath = XmlUtils.resolveRelativePath(documentPart.path, oldDmRel.getAttributeValue(OpcPackage.targetAttribute));                        
                        DocumentEntry dmPart = opcPackage.getPart(oldDmPath, true);
                        DocumentEntry dmPartCopy = opcPackage.copyPart("word/diagrams", "data", 
                                "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml", dmPart);
                        for (final XmlElement connection : dmPartCopy.getTree().findDescendants(WordmlNames.diagramConnectionTag)) {
                            connection.setAttribute(modelIdAttr, 
                                    "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}");
                        }
                        final String newDmId = opcPackage.addRelationship(documentPart.path, oldDmRel.getAttributeValue(OpcPackage.typeAttribute), dmPartCopy);
                        relIds.setAttribute(WordmlNames.dmTag, newDmId);
                    }
                }
            }
        }
        return counter;
    }

    /**
     * Must run after all copies are rendered: it realigns table spans, renders dirty property
     * parts, registered part renderers and every embedded file, renumbers bookmarks, and prepends
     * the message if there is one.
     */
    public void finish(final String message, final boolean embedMessage) {
        // align gridSpan of table cells with the widths of the table grid columns
        for (final XmlElement table : dirtyElements) {
            final XmlElement grid = table.getChild(WordmlNames.tableGridTag);
            if (grid != null) {
                // Grid widths come from each gridCol's width attribute. For example, columns 2000,
                // 3000 and 1500 with a first cell of width 5000 use two columns, so span 2, and a
                // next cell of 1500 gets span 1.
                final double[] columnWidths = grid.getChildren().stream()
                        .mapToDouble(c -> Double.parseDouble(c.getAttributeValue(WordmlNames.widthTag))).toArray();
                for (final XmlElement row : table.getChildrenNamed(WordmlNames.tableRowTag)) {
                    int column = 0;
                    try {
                        final Iterator<XmlElement> cells = row.getChildrenNamed(WordmlNames.tableCellTag).iterator();
                        while (cells.hasNext()) {
                            final XmlElement cellProps = cells.next().getChild(WordmlNames.cellPropertiesTag);
                            final XmlElement cellWidth = cellProps != null ? cellProps.getChild(WordmlNames.cellWidthTag) : null;
                            final String width = cellWidth != null ? cellWidth.getAttributeValue(WordmlNames.widthTag) : "";
                            // A cell without a width ends processing of that row, leaving its
                            // later cells as they are.
                            if (width.isEmpty()) {
                                break;
                            }
                            double remaining = Double.parseDouble(width);
                            final int start = column;
                            // consume grid columns until the cell width is covered
                            while (column < columnWidths.length && remaining > 0.0) {
                                remaining -= columnWidths[column];
                                column++;
                            }
                            final int span = column - start;
                            final XmlElement gridSpan = cellProps.getChild(WordmlNames.gridSpanTag);
                            // An existing gridSpan is removed when the span is 1, kept when it
                            // already holds the span, and overwritten otherwise.
                            if (gridSpan != null) {
                                if (span == 1) {
                                    gridSpan.remove();
                                    continue;
                                }
                                final String current = gridSpan.getAttributeValue(WordmlNames.valueAttr);
                                if (!current.isEmpty() && XmlUtils.parseDecimal(current) == span) {
                                    continue;
                                }
                                gridSpan.setAttribute(WordmlNames.valueAttr, Integer.toString(span));
                                continue;
                            }
                            // A cell without gridSpan that covers several columns gets one
                            // inserted right after its width element.
                            if (span > 1) {
                                final XmlElement newSpan = new XmlElement(WordmlNames.gridSpanTag, documentPrefix);
                                cellWidth.insertAfter(newSpan);
                                newSpan.setAttribute(WordmlNames.valueAttr, Integer.toString(span));
                            }
                        }
                    } catch (final NumberFormatException ex) {
                        // rows with unparsable widths are left unchanged
                    }
                }
            }
        }
        // The property parts are rendered here, and the loop below skips them so each one is
        // rendered once.
        if (extendedProps != null && extendedProps.dirty) {
            extendedProps.render();
        }
        if (coreProps != null && coreProps.dirty) {
            coreProps.render();
        }
        dirtyElements.clear();
        try {
            headerFooterWriter.flushAll(embedMessage);
            for (final PartContext ctx : headerFooterParts.values()) {
                if (ctx.renderer.dirty && ctx.renderer != extendedProps && ctx.renderer != coreProps) {
                    ctx.renderer.render();
                }
            }
            // Embedded files are rendered whether dirty or not; with embedMessage each gets the
            // message passed in instead.
            for (final TemplateRenderer fileRenderer : embeddedFiles.values()) {
                if (embedMessage) {
                    fileRenderer.render(message);
                    continue;
                }
                fileRenderer.render();
            }
        } catch (final RuntimeException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
        // Uses the indices read at construction to decide how much renumbering the bookmarks in
        // the copied body need.
        assignSequenceNames(this.bodyElement, qMaxIndex, rMaxIndex);
        if (!message.isEmpty()) {
            // insert the message as a bold red paragraph at the start of the body
            final XmlElement body = this.bodyElement;
            final XmlElement para = new XmlElement(WordmlNames.paragraphTag, body.prefix);
            final XmlElement run = new XmlElement(WordmlNames.runTag, body.prefix);
            body.prependChild(para);
            para.addChild(run);
            // The new run properties and text elements are created in the WordprocessingML main
            // namespace with the body's prefix.
            final XmlElement runProps = new XmlElement(InternedKey.of("rPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"), body.prefix);
            run.addChild(runProps);
            runProps.addChild(new XmlElement(InternedKey.of("b", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"), body.prefix));
            final XmlElement color = new XmlElement(InternedKey.of("color", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"), body.prefix);
            runProps.addChild(color);
            color.setAttribute(WordmlNames.valueAttr, "FF0000");
            run.addChild(new XmlElement(WordmlNames.textTag, body.prefix).withText(message));
        }
    }

    /**
     * Walks siblings in one direction and returns the element just before the first paragraph
     * whose runs start with a page break. Otherwise it returns the last sibling reached, or the
     * element before stop. For example, going forward from A over A, B and P, where P breaks, it
     * returns B.
     */
    public static XmlElement findPageBreakAnchor(XmlElement anchor, final boolean forward, final XmlElement stop) {
        XmlElement current = anchor;
        while (current != null && current != stop) {
            anchor = current;
            current = forward ? anchor.getNextSibling() : anchor.getPreviousSibling();
            if (current != null && WordmlNames.paragraphTag.equals(current.name)) {
                // Only the first child of each run is checked, so a break later in a run is not
                // seen.
                for (XmlElement run = current.getChild(WordmlNames.runTag); run != null; run = run.getNextSibling()) {
                    final XmlElement first = run.getFirstChild();
                    if (first != null && WordmlNames.breakTag.equals(first.name)
                            && "page".equals(first.getAttributeValue(WordmlNames.typeAttr))) {
                        return anchor;
                    }
                }
            }
        }
        return anchor;
    }

    /**
     * Looks for a paragraph whose first child is paragraph properties holding section properties.
     * Backward, it returns the element after such a paragraph; forward, it returns the paragraph
     * itself. It returns null on reaching null or stop.
     */
    public static XmlElement findSectionBoundary(XmlElement anchor, final boolean forward, final XmlElement stop) {
        while (anchor != null && anchor != stop) {
            final XmlElement candidate = anchor;
            if (!forward) {
                anchor = candidate.getPreviousSibling();
            }
            final XmlElement props;
            if (anchor != null && WordmlNames.paragraphTag.equals(anchor.name)
                    && (props = anchor.getFirstChild()) != null
                    && WordmlNames.paragraphPropertiesTag.equals(props.name)
                    && props.getChild(WordmlNames.sectionPropertiesTag) != null) {
                return candidate;
            }
            if (forward) {
                anchor = anchor.getNextSibling();
            }
        }
        return null;
    }

    /**
     * One rendered unit: the copy's index, its top-level elements, and the part they belong to.
     */
    public static final class RenderedPage {
        public final int index;
        public final ArrayList<XmlElement> elements;
        public final DocumentEntry part;
        
        public RenderedPage(int index, ArrayList<XmlElement> elements, DocumentEntry part) {
            this.elements = elements;
            this.index = index;
            this.part = part;
        }
    }

    /**
     * One header or footer reference to duplicate per copy; attribute is the live relationship id
     * attribute of the reference.
     */
    static final class HeaderFooterSlot {
        public final String partPrefix;
        public final XmlElement.XmlAttribute attribute;
        public final boolean isHeader;
        public final String relType;

        public HeaderFooterSlot(XmlElement part) {
            // The first six characters of the element's local name, so headerReference gives
            // "header" and footerReference gives "footer".
            this.partPrefix = part.name.name.substring(0, 6);
            this.attribute = part.getAttribute(XmlUtils.relationshipId);
            this.isHeader = WordmlNames.headerReferenceTag.equals(part.name);
            this.relType = isHeader ?"http://schemas.openxmlformats.org/officeDocument/2006/relationships/header"
                    :"http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer";
        }
    }

    /**
     * Common binding path prefix for one store item, and the item position parsed from its last
     * bracketed segment.
     */
    public static final class PathIndex {
        public final String prefix;
        public final int position;
        
        public PathIndex(String prefix, int position) {            
            this.prefix = prefix;
            this.position = position;
        }
    }

    /**
     * Groups sinks by store item id, takes the binding with the fewest path segments, drops a
     * trailing attribute segment, and shortens the prefix until every binding in the group starts
     * with it. For example, paths ending items[2]/name and items[2]/price settle on the prefix
     * ending items[2], with position 2.
     */
    public static HashMap<String, PathIndex> groupByPartPrefix(final ArrayList<OutputSink> sinks) {
        if (sinks == null || sinks.isEmpty()) {
            return null;
        }
        final HashMap<String, ArrayList<OutputSink>> grouped = new HashMap<>();
        for (final OutputSink sink : sinks) {
            ArrayList<OutputSink> entry = grouped.get(sink.node.bindingPath);
            if (entry == null) {
                entry = new ArrayList<>();
                grouped.put(sink.node.bindingPath, entry);
            }
            entry.add(sink);
        }
        final HashMap<String, PathIndex> result = new HashMap<>();
        
        for (final Map.Entry<String, ArrayList<OutputSink>> entry : grouped.entrySet()) {
            final ArrayList<OutputSink> list = entry.getValue();
            OutputSink shortest = list.get(0);
            int lenMin = Integer.MAX_VALUE;
            for (final OutputSink sink : list) {
                final int len = Utils.splitOn(sink.node.bindingName, '/').length;
                if (len < lenMin) {
                    lenMin = len;
                    shortest = sink;
                }
            }
            String[] pathParts = Utils.splitOn(shortest.node.bindingName, '/');
            int idx = pathParts.length - 1;
            String prefix = shortest.node.bindingName;
            if (pathParts[idx].startsWith("@")) { //attribute
                prefix = Arrays.stream(pathParts).limit(idx).collect(Collectors.joining("/"));
                idx--;
            }
            while (idx > 0) {
                final String currentPrefix = prefix;
                if (XmlUtils.allMatch(list, p -> p.node.bindingName.startsWith(currentPrefix))) {
                    break;
                }
                prefix = Arrays.stream(pathParts).limit(idx).collect(Collectors.joining("/"));
                idx--;
            }
            // A group whose prefix shrinks to the first segment gets no entry. A segment without a
            // bracket counts as position 1, and a negative parse result is dropped.
            if (idx > 0) {
                final String segment = pathParts[idx];
                final int ofs = segment.lastIndexOf('[');
                final int number = ofs == -1 ?1 :XmlUtils.parseDigitsRange(ofs + 1, segment, segment.length() - 1);
                if (number >= 0) {
                    result.put(entry.getKey(),new PathIndex(prefix, number));
                }
            }
        }
        return result;        
    }

    /**
     * Builds each store's new prefix from the text up to the last '[' followed by position plus
     * seqIndex. For example, prefix ending items[2] with position 2 and seqIndex 1 becomes
     * items[3]. Bindings starting with the old prefix keep their suffix after it.
     */
    public static void renumberPageRefs(final ArrayList<XmlElement> refs, 
            final HashMap<String, PathIndex> seqPathMap, final int seqIndex) {
        HashMap<String,String> newPrefixes = new HashMap<>();
        for (final Map.Entry<String, PathIndex> entry : seqPathMap.entrySet()) {
            PathIndex value = entry.getValue();
            newPrefixes.put(entry.getKey(), value.prefix.substring(0, value.prefix.lastIndexOf('[') +1) 
                    + (value.position + seqIndex) + "]");
        }
        for (final XmlElement dataBinding : XmlUtils.collectByName(refs, WordmlNames.dataBindingTag)) {
            final String storeId = dataBinding.getAttributeValue(WordmlNames.storeItemIdTag);
            final String xPath = dataBinding.getAttributeValue(WordmlNames.xpathTag);
            if (!storeId.isEmpty() && !xPath.isEmpty()) {
                final PathIndex seqPath = seqPathMap.get(storeId);
                if (seqPath != null && xPath.startsWith(seqPath.prefix)) {
                    dataBinding.setAttribute(WordmlNames.xpathTag, 
                            newPrefixes.get(storeId) + xPath.substring(seqPath.prefix.length()));
                    // The sibling id element's value becomes its hashCode, so the rebound control
                    // does not keep the template's id.
                    final XmlElement id = dataBinding.parent.getChild(WordmlNames.idAttr);
                    if (id != null) {
                        id.setAttribute(WordmlNames.valueAttr, Integer.toString(id.hashCode()));
                    }
                }
            }
        }
    }

    /**
     * Rewrites relationship ids on header and footer references anywhere under root, and ids
     * missing from the map stay as they are.
     */
    private static void applyRenames(final HashMap<String, String> renames, final XmlElement root) {
        root.forEachDescendant(d -> {
            if (WordmlNames.headerReferenceTag.equals(d.name) || WordmlNames.footerReferenceTag.equals(d.name)) {
                final XmlElement.XmlAttribute attr = d.getAttribute(XmlUtils.relationshipId);
                if (attr != null) {
                    final String newId = renames.get(attr.getValue2());
                    if (newId != null) {
                        attr.setValue(newId);
                    }
                }
            }
        });
    }
    
    /**
     * Records the namespace prefixes declared on the part's root: a default namespace maps to "",
     * and xmlns:ns0 maps to "ns0:".
     */
    public static final class PartContext {
        public final DocumentEntry part;
        public final TemplateRenderer.EmbeddedXmlRenderer renderer;
        final HashMap<String,String> prefixes = new HashMap<>();
        public final HashMap<String, ArrayList<PartEntry>> placeholders = new HashMap<>();
        
        public PartContext(DocumentEntry part, TemplateRenderer.EmbeddedXmlRenderer renderer) {            
            this.part = part;
            this.renderer = renderer;
            for (final StringPair pair : part.requireArchive().rootElement.getAttributes()) {
                if ("xmlns".equals(pair.first)) {
                    prefixes.put(pair.second, "");
                } else if (pair.first.startsWith("xmlns:")) {
                    prefixes.put(pair.second, pair.first.substring("xmlns:".length()) + ":");
                }
            }
        }
    }

    public static final class PartEntry {
        public final OutputSink sink;
        public final Placeholder placeholder;
        
        public PartEntry(OutputSink sink, Placeholder placeholder) {            
            this.sink = sink;
            this.placeholder = placeholder;
        }
    }

    /**
     * Wraps one footnote or endnote element; id and the list of text elements are read once in the
     * constructor.
     */
    public static final class SeqEntry {
        private XmlElement element;
        public final String id;
        public final ArrayList<XmlElement> texts;

        public SeqEntry(XmlElement element) {
            this.element = element;
            this.id = element.getAttributeValue(WordmlNames.idAttr);
            this.texts = element.findDescendants(WordmlNames.textTag);
        }

        public String getText() {
            final StringBuilder builder = new StringBuilder();
            for (final XmlElement text : texts) {
                builder.append(text.text);
            }
            return builder.toString();
        }

        /**
         * The copy is appended to the same parent as the original, and the new entry's texts are
         * the copy's own text elements.
         */
        public SeqEntry cloneWithSeq(final int seq) {
            final XmlElement copy = new XmlElement(element);
            element.parent.addChild(copy);
            copy.setAttribute(WordmlNames.idAttr, Integer.toString(seq));
            return new SeqEntry(copy);
        }
    }
    
    /**
     * Returns the highest numeric drawing id above initialValue plus one. For example, ids 2 and 7
     * with initialValue -1 return 8, and drawings with empty ids are skipped.
     */
    private static int maxSeqIndex(final XmlElement root, int initialValue) {
        for (final XmlElement docPr : root.findDescendants(WordmlNames.docPrTag)) {
            final String value = docPr.getAttributeValue(XmlUtils.idAttribute);
            if (value.length() > 0) {
                final int seqIndex = XmlUtils.parseDigitsRange(0, value, value.length());
                if (seqIndex > initialValue) {
                    initialValue = seqIndex;
                }
            }
        }
        return initialValue + 1;
    }

    private static final InternedKey modelIdAttr = InternedKey.of("modelId");
    /**
     * Every element the per-copy renumbering or the bookmark pass gives new ids; hasSkipElement
     * reports whether any appear under a root.
     */
    private static final HashSet<InternedKey> skipElementNames = new HashSet<>(Arrays.asList(
            WordmlNames.docPrTag,
            WordmlNames.footnoteReferenceTag,
            WordmlNames.endnoteReferenceTag,
            WordmlNames.hyperlinkTag,
            ChartSeriesTemplate.chartNs,
            ChartSeriesTemplate.chartExNs,
            WordmlNames.altChunkTag,
            WordmlNames.vmlShapeTag,
            WordmlNames.bookmarkStartTag,
            WordmlNames.bookmarkEndTag
            ));

    /**
     * Collects bookmark start (primary) and end (secondary) id attributes that share one numeric
     * id, or key -1 when the element has no id.
     */
    static final class Bucket {
        public final ArrayList<XmlElement.XmlAttribute> primary = new ArrayList<>();
        public final ArrayList<XmlElement.XmlAttribute> secondary = new ArrayList<>();
        
        private Bucket() {}
        
        /**
         * The LinkedHashMap keeps first-seen key order, and starts are filled before ends, so
         * buckets follow the order of bookmark starts in the body.
         */
        private static void fillBuckets(final LinkedHashMap<Integer,Bucket> buckets, 
                final ArrayList<XmlElement> collection, boolean isPrimary) {
            
            for (final XmlElement ref : collection) {
                XmlElement.XmlAttribute attr = ref.getAttribute(WordmlNames.idAttr);
                int key = -1;
                if (attr != null) {
                    key = XmlUtils.parseDigitsRange(0, attr.getValue2(), attr.getValue2().length());
                }
                Bucket b = buckets.get(key);
                if (b == null) {
                    b = new Bucket();
                    buckets.put(key, b);
                }
                if (isPrimary) {
                    b.primary.add(attr);
                } else {
                    b.secondary.add(attr);
                }
            }
        }
    }
    
    public static boolean hasSkipElement(final XmlElement root) {
       return root.anyMatch(p -> skipElementNames.contains(p.name));
    }

    /**
     * Each id must be one more than the running value, and an id that is not, or an empty id,
     * returns -1 at once. For example, 0, 1, 2 gives 2, while 0, 2, 3 and 1, 0 give -1.
     */
    private static int readSequenceIndex(final XmlElement root, final InternedKey tag) {
        int expectedI = -1;
        for (final XmlElement c : root.findDescendants(tag)) {
            final String s = c.getAttributeValue(WordmlNames.idAttr);
            if (s.isEmpty()) {
                return -1;
            }
            final int i = XmlUtils.parseDecimal(s);
            if (i != expectedI + 1) {
                return -1;
            }
            expectedI = i;
        }
        return expectedI;
    }

    private final ArrayList<XmlElement> collectedA = new ArrayList<>();
    private final ArrayList<XmlElement> collectedB = new ArrayList<>();
    
    /**
     * Utils.writeNumber fills the shared buffer and returns the digit count, so only that many
     * characters form the name.
     */
    private static String formatSequenceName(final int number, final char[] placeholder) {
        final int nameLen = Utils.writeNumber(0, placeholder, number);
        return new String(placeholder, 0, nameLen);
    }
    
    /**
     * Three paths are possible. If the counts still match the consecutive ids seen at
     * construction, nothing changes. If both were consecutive, the i-th start and i-th end are
     * renamed to i. Otherwise ids are regrouped by old value and renumbered.
     */
    private static void assignSequenceNames(final XmlElement root, final int lastQ, final int lastR) {
        final ArrayList<XmlElement> qList = root.findDescendants(WordmlNames.bookmarkStartTag);
        final ArrayList<XmlElement> rList = root.findDescendants(WordmlNames.bookmarkEndTag);
        
        if (lastQ + 1 == qList.size() && lastR + 1 == rList.size()) { //ids already consecutive
            return;
        }
        
        final int count = Math.max(qList.size(), rList.size());
        if (lastQ != -1 && lastR != -1) { //try to repair simple matching
            final char[] placeholder = new char[10];
            for (int i = 0; i < count; i++) {
                final String name = formatSequenceName(i, placeholder);
                if (i < qList.size()) {
                    qList.get(i).setAttribute(WordmlNames.idAttr, name);
                }
                if (i < rList.size()) {
                    rList.get(i).setAttribute(WordmlNames.idAttr, name);
                }
            }            
            return;
        }
        
        LinkedHashMap<Integer,Bucket> buckets = new LinkedHashMap<>();
        Bucket.fillBuckets(buckets, qList, true);
        Bucket.fillBuckets(buckets, rList, false);

        // Nothing changes when every id has exactly one start and one end and none is missing.
        if (!buckets.containsKey(-1) && buckets.values().stream().
                allMatch(b -> b.primary.size() == 1 && b.secondary.size() == 1)) {
            return;
        }

        int i = 0;
        final char[] placeholder = new char[10];
        // Within each bucket the k-th start and k-th end share a new name. For example, old id 5
        // seen as two starts and two ends takes the next two numbers, keeping pairs matched.
        for (final Bucket b : buckets.values()) {
            final ArrayList<XmlElement.XmlAttribute> slist = b.primary;
            final ArrayList<XmlElement.XmlAttribute> elist = b.secondary;
            final int bucketCount = Math.max(slist.size(),elist.size());
            for (int k = 0; k < bucketCount; k++) {
                final String name = formatSequenceName(i, placeholder);
                ++i;
                if (slist.size() > k) {
                    slist.get(k).setValue(name);
                }
                if (elist.size() > k) {
                    elist.get(k).setValue(name);
                }
            }
        }
    }
}
