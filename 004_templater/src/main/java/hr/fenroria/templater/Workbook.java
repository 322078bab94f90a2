/*
 * Holds an Office Open XML package in memory: the constructor reads each zip entry into a
 * DocumentSource in parts and keeps the parsed [Content_Types].xml document, and save writes the
 * parts back out as a zip. Content-type entries are built lazily from that document's children and
 * kept in a list that addDefault, addOverride and removePart update alongside the DOM. Parts are
 * looked up by systemIds stored without a leading slash, while Override PartName attributes carry
 * one, so the code adds or strips the slash when it moves between them. The relationship helpers
 * find or create a relationships part and edit its Relationship children.
 */
package hr.fenroria.templater;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Workbook {
    /**
     * Parts in the order they were read; parts created later are appended, and save writes them in
     * this order.
     */
    public final SeqBuffer<DocumentSource> parts;
    /**
     * Taken from the [Content_Types].xml part at construction; addDefault, addOverride and
     * removePart edit it in place.
     */
    private final Document contentTypesDocument;
    /**
     * Filled on first use by loadEntries. entriesReady is volatile and is set only after entryList
     * is assigned, so a thread that reads true also sees the list.
     */
    private ArrayList<ContentEntry> entryList;
    private volatile boolean entriesReady;

    /**
     * Double-checked lazy load: the flag is tested again under the lock, so only one thread builds
     * the list, from each child element of the content-types root in document order.
     */
    private ArrayList loadEntries() {
        synchronized (this) {
            if (!entriesReady) {
                ArrayList list = new ArrayList<>();
                // wraps every child element of [Content_Types].xml into a content entry
                final class ContentEntryCollector extends AbstractFunction implements Mapper {
                    private final ArrayList target;

                    @Override
                    public final Object apply(Object o) {
                        Element element = (Element) o;
                        return target.add(new ContentEntry(element));
                    }

                    public ContentEntryCollector(ArrayList list1) {
                        target = list1;
                    }
                }
                SeqOps.foreach(JavaCollections.asSeq(XmlNodes.childElements(DomUtil.asNode((Node) contentTypesDocument.getDocumentElement()))), new ContentEntryCollector(list));
                entryList = list;
                entriesReady = true;
            }
        }
        return entryList;
    }

    /**
     * Skips the lock once the list exists; it returns the live list that the add and remove
     * methods change.
     */
    public final ArrayList<ContentEntry> entries() {
        if (entriesReady) {
            return entryList;
        }
        return loadEntries();
    }

    /**
     * Collects the part names of entries whose content type is in contentTypeNames, then keeps
     * each part whose systemId is among them or that extraFilter accepts. Only entries with a
     * non-empty PartName add a name, stored without its leading slash, so "/xl/workbook.xml"
     * becomes "xl/workbook.xml" to match systemIds.
     */
    public final SeqBuffer<DocumentSource> findPartsByContentTypes(LookupSet<String> contentTypeNames, Maybe<UnaryFunction<DocumentSource, Object>> extraFilter) {
        PartSetBuilder names = new PartSetBuilder<>((byte) 0);
        int i = 0;
        ArrayList list = entries();
        while (i < list.size()) {
            ContentEntry entry = (ContentEntry) list.get(i);
            i++;
            if (contentTypeNames.contains(entry.contentType)) {
                if (CollectionChecks.nonEmpty(new RichString(entry.partName))) {
                    // Reading trimmedReady first avoids the lock inside trimmedPartName once the
                    // value is cached.
                    names.add(entry.trimmedReady ? entry.trimmedPartName : entry.trimmedPartName());
                    continue;
                }
            }
        }
        // The result keeps the order of parts, not the order of the content-type entries.
        return (SeqBuffer) parts.filter(new PartAllowedFilter(extraFilter, names));
    }

    /**
     * Single-type form: builds a one-element set and passes Absent, so only content-type entries
     * select parts.
     */
    public final SeqBuffer<DocumentSource> findPartsByContentType(String contentType) {
        SetFactory factory = NumberChecks.MODULE$.setFactory;
        return findPartsByContentTypes((LookupSet) factory.create(NumberChecks.arrayOf((Object[]) new String[]{contentType})), (Maybe<UnaryFunction<DocumentSource, Object>>) (Maybe) Absent.MODULE$);
    }

    /**
     * With no parts it closes the stream and writes nothing. Otherwise the factory named by the
     * templater:TransformerFactory system property is used when set, else the platform default,
     * and one transformer serves every part.
     */
    public final void save(OutputStream stream) {
        try {
            if (parts.isEmpty()) {
                stream.close();
                return;
            }
            ZipOutputStream stream1 = new ZipOutputStream(stream);
            Properties properties = System.getProperties();
            String s = "templater:TransformerFactory";
            TransformerFactory factory;
            if (properties.containsKey("templater:TransformerFactory")) {
                try {
                    factory = TransformerFactory.newInstance(properties.getProperty("templater:TransformerFactory"),
                            null);
                } catch (Throwable e) {
                    StringAppender message = new StringAppender()
                            .append("Error loading xml transformer factory specified with 'templater:TransformerFactory' system property.\nPlease check if correct argument was passed and is supported by the system.");
                    String property = properties.getProperty(s);
                    // The example class name is appended only when the property holds a different
                    // value, so a failed load of that same class does not suggest itself.
                    throw new RuntimeException(message.append(property == null
                            || !property.equals("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl")
                            ? "\nExample value: com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl"
                            : "").toString(), e);
                }
            } else {
                factory = TransformerFactory.newInstance();
            }
            TransformerFactory factory1 = factory;
            // Both attributes are applied before newTransformer, so they are in place on the
            // factory that makes the transformer.
            Attempt.run(new AccessExternalDtdSetter(factory1));
            Attempt.run(new AccessExternalStylesheetSetter(factory1));
            Transformer transformer = factory1.newTransformer();
            parts.foreach(new PartWriter(stream1, transformer));
            // Closing the ZipOutputStream finishes the archive and also closes the caller's
            // stream.
            stream1.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Adds a Default element only if no existing Default has the same Extension. The new Default
     * goes after the last existing Default, or before the root's first child when there is none,
     * which keeps Defaults grouped at the start.
     */
    public final void addDefault(String extension, String contentType) {
        Element documentElement = contentTypesDocument.getDocumentElement();
        ArrayList list = XmlNodes.childElementsNamed(DomUtil.asNode((Node) documentElement), "Default");
        if (!SeqOps.exists(JavaCollections.asSeq(list), new ExtensionMatcher(extension))) {
            Element element;
            (element = contentTypesDocument.createElement("Default")).setAttribute("Extension", extension);
            element.setAttribute("ContentType", contentType);
            if (list.isEmpty()) {
                // With no Defaults yet, the entry goes to the front of the list, matching its
                // place in the document.
                entries().add(0, new ContentEntry(element));
                documentElement.insertBefore(element, SeqOps.head(JavaCollections.asSeq(XmlNodes.childElements(DomUtil.asNode((Node) documentElement)))));
                return;
            }
            XmlNodes.insertAfter(DomUtil.asNode((Node) list.get(list.size() - 1)), element);
            entries().add(new ContentEntry(element));
        }
    }

    /**
     * Appends an Override after the root's last child element, without checking for an existing
     * Override of the same PartName; partName must carry the leading slash, as clonePart and
     * addPart supply it.
     */
    public final void addOverride(String partName, String contentType) {
        Element element = SeqOps.last(JavaCollections.asSeq(XmlNodes.childElements(DomUtil.asNode((Node) contentTypesDocument.getDocumentElement()))));
        Element element1;
        (element1 = contentTypesDocument.createElement("Override")).setAttribute("ContentType", contentType);
        element1.setAttribute("PartName", partName);
        XmlNodes.insertAfter(DomUtil.asNode((Node) element), element1);
        entries().add(new ContentEntry(element1));
    }

    /**
     * Returns the first part whose systemId equals the normalized name, or an empty Maybe.
     */
    public final Maybe<DocumentSource> findPart(String name) {
        String s1 = PartNames.normalize(name);
        return parts.find(new PartNameSelector(s1));
    }

    /**
     * Copies the part named by source.systemId into a new document under name, keeping the XML
     * version and standalone flag and deep-importing the root. The copy is appended to parts, but
     * unlike clonePart and addPart no Override is added; Absent is returned when the source part
     * is not found.
     */
    public final Maybe<Document> copyPart(String name, DocumentSource source) {
        String s1 = PartNames.normalize(source.systemId);
        Maybe found;
        if (!(found = parts.find(new PartNameMatcher(s1))).isEmpty()) {
            Document document = ((DocumentSource) found.get()).document();
            Document document1;
            (document1 = DomUtil.MODULE$.documentBuilder.newDocument()).setXmlStandalone(document.getXmlStandalone());
            document1.setXmlVersion(document.getXmlVersion());
            document1.appendChild(document1.importNode(document.getDocumentElement(), true));
            String s2 = PartNames.normalize(name);
            parts.append(new DocumentSource(document1, s2));
            return new Present<>(document1);
        }
        return (Maybe<Document>) (Maybe) Absent.MODULE$;
    }

    /**
     * Returns the relationships part for name, creating it on a miss. The creator is built every
     * time, but its get runs only when findPart finds nothing; the new part has an empty
     * Relationships root, is added to parts and gets no content-type entry.
     */
    public final DocumentSource relationshipsPart(String name) {
        Maybe found = findPart(name);
        // creates an empty relationships part when none exists yet
        final class RelationshipsPartCreator extends Supplier<DocumentSource> implements Mapper {
            private final String name;

            @Override
            public final DocumentSource get() {
                String s = PartNames.normalize(this.name);
                Document document;
                (document = DomUtil.MODULE$.documentBuilder.newDocument()).setXmlStandalone(true);
                Element element = document.createElement("Relationships");
                document.appendChild(element);
                // The element is created without a namespace, so the namespace is only an
                // attribute: the DOM namespace URI stays null while serialization still writes
                // xmlns.
                element.setAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
                DocumentSource source = new DocumentSource(document, s);
                parts.add(source);
                return source;
            }

            public RelationshipsPartCreator(String s1) {
                this.name = s1;
            }
        }
        NullaryFunction creator = new RelationshipsPartCreator(name);
        return (DocumentSource) (!found.isEmpty() ? found.get() : creator.get());
    }

    /**
     * Appends a Relationship to the relationships part for partName, creating that part if needed,
     * and returns the element so callers can add to it. Ids are not checked for uniqueness here;
     * newRelationshipId supplies fresh ones.
     */
    public final Element addRelationship(String partName, String type, String target, String id) {
        Document document;
        Element element = (document = relationshipsPart(partName).document()).createElement("Relationship");
        document.getDocumentElement().appendChild(element);
        element.setAttribute("Type", type);
        element.setAttribute("Target", target);
        element.setAttribute("Id", id);
        return element;
    }

    /**
     * Builds "R" plus 16 hex digits, characters 2 to 17 of the 32-digit UUID string without
     * dashes, giving a 17-character id.
     */
    public static String newRelationshipId() {
        return new StringAppender().append("R").append(UUID.randomUUID().toString().replace("-", "").substring(2, 18)).toString();
    }

    /**
     * Lists the child elements of the named part's root, or an empty sequence when no such part
     * exists; no part is created.
     */
    public final ReadOnlySeq<Element> relationshipElements(String name) {
        Maybe found;
        LinkedSeq elements;
        if ((found = findPart(name)) instanceof Present) {
            Present present = (Present) found;
            elements = SeqOps.toList(JavaCollections.asSeq(XmlNodes.childElements(DomUtil.asNode((Node) ((DocumentSource) present.value).rootElement()))));
        } else {
            elements = EmptySeq.MODULE$;
        }
        return elements;
    }

    /**
     * Looks up the part by its normalized systemId and scans only the direct children of its root,
     * in order, for the first element ElementIdFilter accepts for this id. The check at the top of
     * the loop stops after the first match; with no match, element stays null and is passed to
     * MaybeFactory.of as null.
     */
    public final Maybe<Element> findRelationship(DocumentSource part, String id) {
        String s1 = PartNames.normalize(part.systemId);
        Maybe found = parts.find(new PartNameMatcher5(s1));
        ElementIdCriteria criteria = new ElementIdCriteria(id);
        if (!found.isEmpty()) {
            DocumentSource source = (DocumentSource) found.get();
            Node documentElement = source.document().getDocumentElement();
            ElementIdFilter filter = new ElementIdFilter(criteria);
            Element element = null;
            for (Node firstChild = documentElement.getFirstChild(); firstChild != null; firstChild = firstChild.getNextSibling()) {
                if (!ElementOps.isNull(element)) {
                    break;
                }
                if (firstChild instanceof Element) {
                    Element element1 = (Element) firstChild;
                    if (filter.matches(element1)) {
                        element = element1;
                        continue;
                    }
                }
            }
            return (Maybe) MaybeFactory.of(element);
        }
        return (Maybe<Element>) (Maybe) Absent.MODULE$;
    }

    /**
     * Deep-clones the source document as a new standalone part called name, registers an Override
     * for "/" plus name, and adds the part. The name is used as given and is not normalized.
     */
    public final DocumentSource clonePart(String name, String contentType, DocumentSource source) {
        Node node;
        if ((node = source.document().cloneNode(true)) instanceof Document) {
            Document document = (Document) node;
            addOverride(new StringAppender().append("/").append(name).toString(), contentType);
            document.setXmlStandalone(true);
            DocumentSource part = new DocumentSource(document, name);
            parts.add(part);
            return part;
        }
        throw new NoMatchException(node);
    }

    /**
     * Removes the part and its Override, matched by PartName equal to "/" plus systemId, from both
     * the entry list and the DOM. The part leaves parts first, so it stays removed even when no
     * Override is found and IllegalArgumentException is thrown.
     */
    public final void removePart(DocumentSource part) {
        parts.remove(part);
        Element element = XmlNodes.firstMatching(DomUtil.asNode((Node) contentTypesDocument.getDocumentElement()), new OverridePartNameMatcher(part));
        if (ElementOps.isNotNull(element)) {
            ArrayList list = entries();
            // A fresh ContentEntry equals the stored one because equality compares only the
            // element and the owning Workbook.
            list.remove(new ContentEntry(ElementOps.wrap(element)));
            Element documentElement = contentTypesDocument.getDocumentElement();
            documentElement.removeChild(ElementOps.wrap(element));
            return;
        }
        throw new IllegalArgumentException(new StringAppender().append("Can't remove part ").append(part.systemId).toString());
    }

    /**
     * Creates a part named folder/prefix<n>suffix, registers its Override and adds a standalone
     * deep clone of document. n starts one past the number of existing names selected by suffix
     * and rises until it is unused: with two such names, one being folder/prefix3suffix, it tries
     * 3, finds it taken, and settles on 4.
     */
    public final DocumentSource addPart(String folder, String prefix, String contentType, Document document, String suffix) {
        SeqBuffer existing;
        int index = (existing = (SeqBuffer) ((MappableSeq) parts.filter(new EntryNameSuffixFilter(suffix))).map(new PartNameMapper(), SeqBufferCompanion.MODULE$.canBuildFrom())).size;
        String name;
        // picks the first free numbered name after the count of parts with this suffix
        do {
            index++;
            name = new StringAppender().append(folder).append("/").append(prefix).append(index).append(suffix).toString();
        } while (existing.contains(name));
        addOverride(new StringAppender().append("/").append(name).toString(), contentType);
        Node node;
        if ((node = document.cloneNode(true)) instanceof Document) {
            Document document1;
            (document1 = (Document) node).setXmlStandalone(true);
            DocumentSource source = new DocumentSource(document1, name);
            parts.add(source);
            return source;
        }
        throw new NoMatchException(node);
    }

    /**
     * Reads zip entries until the iterator yields null, skips directories, turns each entry
     * through ZipPartReader into a part, and closes the input after they are appended. A package
     * without [Content_Types].xml fails with FileNotFoundException, thrown unchecked through
     * rethrow.
     */
    public Workbook(InputStream stream) {
        try {
            ZipInputStream stream1 = new ZipInputStream(stream);
            GrowableBuffer buffer = (GrowableBuffer) SeqBufferCompanion.MODULE$.create(EmptySeq.MODULE$);
            SeqBuffer loaded = (SeqBuffer) buffer.appendAll((Traversal) Iterators.continually(new ZipEntryIterator(stream1)).takeWhile(new NonNullFilter()).filter(new NonDirectoryEntryFilter()).map(new ZipPartReader(stream1)));
            stream.close();
            parts = loaded;
            Maybe found;
            if (!(found = parts.find(new ContentTypesPartMatcher())).isEmpty()) {
                contentTypesDocument = ((DocumentSource) found.get()).document();
                return;
            }
            throw new FileNotFoundException("Zip doesn't have [Content_Types].xml");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping it; the return type lets
     * callers write throw rethrow(e) so the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Wraps one child element of [Content_Types].xml. ContentType and PartName are read once in
     * the constructor, so later edits to the element's attributes are not seen here.
     */
    public final class ContentEntry implements Tuple, Mapper {
        private final Element element;
        public final String contentType;
        final String partName;
        String trimmedPartName;
        private Workbook owner;
        volatile boolean trimmedReady;

        /**
         * Caches partName without its first character, e.g. "/xl/styles.xml" becomes
         * "xl/styles.xml"; partName must be non-empty or substring throws, which
         * findPartsByContentTypes checks before calling.
         */
        final String trimmedPartName() {
            synchronized (this) {
                if (!trimmedReady) {
                    trimmedPartName = partName.substring(1);
                    trimmedReady = true;
                }
            }
            return trimmedPartName;
        }

        @Override
        public final String productPrefix() {
            return "Content";
        }

        @Override
        public final int productArity() {
            return 1;
        }

        /**
         * Arity is 1, so index 0 yields the element and any other index throws.
         */
        @Override
        public final Object productElement(int i) {
            switch (i) {
                case 0:
                    return element;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(i).toString());
            }
        }

        @Override
        public final ElementIterator<Object> productIterator() {
            return ProductRuntime.typedProductIterator(this);
        }

        @Override
        public final boolean canEqual(Object other) {
            return other instanceof ContentEntry;
        }

        @Override
        public final int hashCode() {
            return ProductRuntime.productHash(this);
        }

        @Override
        public final String toString() {
            return ProductRuntime.productString(this);
        }

        /**
         * Equal when both entries belong to the same Workbook instance and wrap equal elements;
         * contentType and partName play no part.
         */
        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ContentEntry && ((ContentEntry) other).owner == owner) {
                    ContentEntry entry = (ContentEntry) other;
                    Element otherElement = entry.element;
                    if ((element == null ? otherElement == null : element.equals(otherElement)) && this instanceof ContentEntry) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public ContentEntry(Element element) {
            this.element = element;
            owner = Workbook.this;
            contentType = element.getAttribute("ContentType");
            partName = element.getAttribute("PartName");
        }
    }
}
