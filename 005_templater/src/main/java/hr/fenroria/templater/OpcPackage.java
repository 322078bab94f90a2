/*
 * Loads an OPC zip package (such as a DOCX) into memory, lets callers add, clone, number and
 * remove parts and relationships, and writes the package back out as a zip. The constructor reads
 * every non-directory entry into a DocumentSource. Entries ending in .rels, .xml or .vml are
 * parsed into DOM documents, and other entries are kept as raw bytes. The parsed
 * [Content_Types].xml document is shared state: every part added or removed must also get or lose
 * its Override or Default element there. A lazily built ContentEntry list mirrors that document's
 * child elements, and every method that edits it also updates the cached list.
 */
package hr.fenroria.templater;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function1;
import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.SetLike;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.HashSet;
import scala.collection.mutable.LinkedHashSet;
import scala.collection.mutable.LinkedHashSet$;
import scala.package$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.util.Try$;

final class OpcPackage {

    /**
     * Every part of the package, in zip-entry order followed by insertion order; writeTo emits
     * entries in this same order.
     */
    public final LinkedHashSet<DocumentSource> parts;
    /**
     * The DOM of the [Content_Types].xml part; it is the same object held by that part's
     * DocumentSource, so edits here are written out by writeTo.
     */
    private final Document contentTypes;
    /**
     * Cached ContentEntry per child element of the content-types root; it is only valid once
     * contentEntriesLoaded is true.
     */
    private ArrayList<ContentEntry> contentEntries;
    /**
     * Volatile so a thread that sees true also sees the fully built contentEntries list published
     * just before it.
     */
    private volatile boolean contentEntriesLoaded;

    /**
     * Double-checked lazy initialisation: callers test the volatile flag first, and this method
     * re-tests it under the lock so the list is built at most once.
     */
    private ArrayList loadContentEntries() {
        synchronized (this) {
            if (!contentEntriesLoaded) {
                ArrayList list = new ArrayList<>();

                // Wraps each child element of the root (both Default and Override) in a
                // ContentEntry, in document order.
                ListOps.instance.forEachItem(
                        TextUtils.instance.asArrayList(
                                XmlElements.instance.childElements(
                                        DocxXmlUtils.instance.asNode((Node) contentTypes.getDocumentElement())
                                )),
                        new AbstractFunction1<Element, Object>() {
                            @Override
                            public Object apply(Element v1) {
                                Element element = v1;
                                return entries.add(new ContentEntry(element));
                            }

                            {
                                entries = list;
                            }

                            private final ArrayList entries;
                        });

                // The list is assigned before the flag is set, so any reader that sees the flag
                // also gets a complete list.
                contentEntries = list;
                contentEntriesLoaded = true;
            }
        }

        return contentEntries;
    }

    /**
     * Returns the same mutable list on every call; add* and removePart modify it in place to keep
     * it matched with the DOM.
     */
    public ArrayList<ContentEntry> getContentEntries() {
        return contentEntriesLoaded ? contentEntries : loadContentEntries();
    }

    /**
     * Returns the parts whose name matches a content entry of one of the given types, plus any
     * part for which the optional predicate returns true.
     */
    public LinkedHashSet<DocumentSource> findPartsByContentTypes(Set<String> contentType, Option<Function1<DocumentSource, Object>> conditions) {
        HashSet set = new HashSet();

        ArrayList<ContentEntry> allContents = getContentEntries();
        for (int i = 0; i < allContents.size(); i++) {
            ContentEntry entry = allContents.get(i);
            // Entries with an empty PartName (for example Default elements) are skipped, which
            // also keeps the substring(1) in getExtension in range.
            if (contentType.contains(entry.contentType) && new StringOps(entry.partName).nonEmpty()) {
                ContentEntry entry2 = entry;
                // The "extension" is the PartName without its first character, e.g.
                // "/word/document.xml" gives "word/document.xml", so it can be compared directly
                // with DocumentSource.name.
                set.$plus$eq(entry2.extensionComputed ? entry2.extension : entry2.getExtension());
            }
        }

        // A part is kept when its name is in the set; otherwise it is kept only if conditions is
        // defined and returns true for it.
        return (LinkedHashSet) parts.filter(
                new AbstractFunction1<DocumentSource, Object>() {
                    public Object apply(DocumentSource v1) {
                        DocumentSource docSource = v1;
                        return BoxesRunTime.boxToBoolean(!set.contains(docSource.name) ? (!conditions.isDefined() ? false : BoxesRunTime.unboxToBoolean(conditions.get().apply(docSource)))
                                        : true
                        );
                    }
                }
        );
    }

    /**
     * Convenience form with a one-element type set and no extra predicate.
     */
    public LinkedHashSet<DocumentSource> findPartsByContentType(final String contentType) {
        return findPartsByContentTypes(
                (Set) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{contentType})),
                (Option) None$.MODULE$);
    }

    /**
     * Serialises all parts into a zip on out; any failure, checked or not, is rethrown unchanged.
     */
    public void writeTo(OutputStream out) {
        try {
            // An empty package writes no zip at all: the stream is just closed.
            if (parts.isEmpty()) {
                out.close();
            } else {
                ZipOutputStream zipStream = new ZipOutputStream(out);
                try {
                Properties properties = System.getProperties();
                final TransformerFactory transFactory;
                // The system property "templater:TransformerFactory" can name a specific factory
                // class; if it cannot be loaded, the error message suggests an example class name.
                if (properties.containsKey("templater:TransformerFactory")) {
                    try {
                        transFactory = TransformerFactory.newInstance((String) properties.getProperty("templater:TransformerFactory"), (ClassLoader) null);
                    } catch (Throwable e) {
                        throw new RuntimeException((new StringBuilder())
                                .append("Error loading xml transformer factory specified with 'templater:TransformerFactory' system property.\n")
                                .append("Please check if correct argument was passed and is supported by the system.")
                                .append(properties.getProperty("templater:TransformerFactory") == null || !properties.getProperty("templater:TransformerFactory").equals("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl") ? "\nExample value: com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl" : "")
                                .toString(), e);
                    }
                } else {
                    transFactory = TransformerFactory.newInstance();
                }

                // Not every factory supports these attributes, so failures are ignored
                Try$.MODULE$.apply(new AbstractFunction0$mcV$sp() {
                    @Override
                    public void apply$mcV$sp() {
                        transFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                    }

                    @Override
                    public BoxedUnit apply() {
                        apply$mcV$sp();
                        return BoxedUnit.UNIT;
                    }
                });
                Try$.MODULE$.apply(new AbstractFunction0$mcV$sp() {
                    @Override
                    public void apply$mcV$sp() {
                        transFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
                    }

                    @Override
                    public BoxedUnit apply() {
                        apply$mcV$sp();
                        return BoxedUnit.UNIT;
                    }
                });
                // A single identity transformer is reused for every DOM part, so parts are written
                // one after another on this thread.
                Transformer transformer = transFactory.newTransformer();

                parts.foreach(new AbstractFunction1<DocumentSource, BoxedUnit>() {
                    public BoxedUnit apply(DocumentSource part) {
                        DocumentSource p = part;
                        try {
                            zipStream.putNextEntry(new ZipEntry(p.name));
                            // Parsed parts are serialised from their current DOM, so in-memory
                            // edits are saved; unparsed parts are written back byte for byte.
                            if (p.loaded) {
                                // Only DOM serialisation checks for interruption, so a cancelled
                                // thread stops before the costliest step.
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException("Current thread has been interrupted");
                                }
                                transformer.transform(new DOMSource(p.getDocument()), new StreamResult(zipStream));
                            } else {
                                zipStream.write((byte[]) p.content);
                            }
                            // Each entry must be closed before putNextEntry is called for the next
                            // part.
                            zipStream.closeEntry();
                            return BoxedUnit.UNIT;
                        } catch (Throwable e) {
                            throw rethrow(e);
                        }
                    }
                });
                // Closing the ZipOutputStream writes the central directory and also closes out.
                zipStream.close();
                } catch (Throwable error) {
                    try {
                        zipStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                        try {
                            out.close();
                        } catch (Throwable outCloseError) {
                            error.addSuppressed(outCloseError);
                        }
                    }
                    throw error;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Adds a Default content type for an extension unless a Default with the same Extension
     * attribute already exists; a repeated call does nothing.
     */
    public void addDefaultContentType(final String extension, String contentType) {
        Element root = contentTypes.getDocumentElement();
        ArrayList defaults = XmlElements.instance.childElementsNamed(
                DocxXmlUtils.instance.asNode((Node) root), "Default");

        if (!ListOps.instance.anyMatches(
                TextUtils.instance.asArrayList(defaults),
                new AbstractFunction1<Element, Object>() {

                    public Object apply(Element v1) {
                        Element e = v1;
                        String extAttr = e.getAttribute("Extension");
                        return BoxesRunTime.boxToBoolean(extAttr == null ? extension == null : extAttr.equals(extension));
                    }
                })) {
            Element element = contentTypes.createElement("Default");
            element.setAttribute("Extension", extension);
            element.setAttribute("ContentType", contentType);

            // With no Default elements present, the new one goes first in the DOM and at index 0
            // of the entry cache.
            if (defaults.isEmpty()) {
                getContentEntries().add(0, new ContentEntry(element));
                Element first = ListOps.instance.first(TextUtils.instance.asArrayList(
                        XmlElements.instance.childElements(
                                DocxXmlUtils.instance.asNode((Node) root)
                        )));
                root.insertBefore(element, first);
            } else {
                // Otherwise the new Default is placed right after the last existing Default in the
                // DOM, but appended to the end of the entry cache.
                XmlElements.instance.insertAfter(
                        DocxXmlUtils.instance.asNode((Node) defaults.get(defaults.size() - 1)), element);
                getContentEntries().add(new ContentEntry(element));
            }
        }
    }

    /**
     * Appends an Override after the last child element of the content-types root. It does not look
     * for an existing Override with the same PartName. partName is expected with a leading "/".
     */
    public void addOverride(String partName, String contentType) {
        Element last = ListOps.instance.last(TextUtils.instance.asArrayList(
                XmlElements.instance.childElements(
                        DocxXmlUtils.instance.asNode((Node) contentTypes.getDocumentElement())
                )));
        Element element = contentTypes.createElement("Override");
        element.setAttribute("ContentType", contentType);
        element.setAttribute("PartName", partName);
        XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode((Node) last), element);
        getContentEntries().add(new ContentEntry(element));
    }

    /**
     * Looks up the relationships part of name, not the part itself: it compares each part name
     * with relsPathFor(name).
     */
    public Option<DocumentSource> findPart(final String name) {
        final String relsPath = RelationshipPaths.instance.relsPathFor(name);
        return parts.find(new AbstractFunction1<DocumentSource, Object>() {
            public Object apply(DocumentSource v1) {
                DocumentSource part = v1;
                return BoxesRunTime.boxToBoolean(part.name == null ? relsPath == null : part.name.equals(relsPath));
            }
        });
    }

    /**
     * Returns the relationships part for name, creating an empty one if none exists. A new one is
     * a standalone document with a Relationships root, and it is registered in parts so writeTo
     * saves it. No content-type entry is added for it.
     */
    public DocumentSource getOrCreatePart(final String name) {
        Option partOpt = findPart(name);

        Object part;
        if (!partOpt.isEmpty()) {
            part = partOpt.get();
        } else {
            String relsPath = RelationshipPaths.instance.relsPathFor(name);
            Document partDoc = DocxXmlUtils.instance.documentBuilder.newDocument();
            partDoc.setXmlStandalone(true);
            Element element = partDoc.createElement("Relationships");
            partDoc.appendChild(element);
            // The namespace is set as a plain xmlns attribute, so it appears in the serialised
            // XML.
            element.setAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
            part = new DocumentSource(partDoc, relsPath);
            parts.$plus$eq((DocumentSource) part);
        }

        return (DocumentSource) part;
    }

    /**
     * Appends a Relationship element to the relationships part of partName, creating that part if
     * needed. Uniqueness of id is not checked here; generateRelationshipId can supply one.
     */
    public Element addRelationship(String partName, String relationshipType, String targetName, String id) {
        Document doc = getOrCreatePart(partName).getDocument();
        Element element = doc.createElement("Relationship");
        doc.getDocumentElement().appendChild(element);
        element.setAttribute("Type", relationshipType);
        element.setAttribute("Target", targetName);
        element.setAttribute("Id", id);
        return element;
    }

    /**
     * Builds an id from "R" and 16 hex digits: the UUID's 32 hex digits without dashes, from index
     * 2 up to index 18. The result is always 17 characters long.
     */
    public static String generateRelationshipId() {
        return (new scala.collection.mutable.StringBuilder()).append("R").append(
                UUID.randomUUID().toString().replace("-", "").substring(2, 18)).toString();
    }

    /**
     * Lists every child element of the relationships part's root, or an empty sequence when the
     * part has no relationships part.
     */
    public Seq<Element> getRelationships(String partName) {
        Option partOpt = findPart(partName);
        Seq<Element> list;
        if (partOpt instanceof Some) {
            list = ListOps.instance.toArrayBuffer(
                    TextUtils.instance.asArrayList(
                            XmlElements.instance.childElements(
                                    DocxXmlUtils.instance.asNode((Node) ((DocumentSource) partOpt.get()).getRootElement())
                            )));
        } else {
            list = (Seq) Nil$.MODULE$;
        }
        return list;
    }

    /**
     * Finds, in the relationships part of the given part, the first child element whose Id
     * attribute equals id. It returns None when that relationships part is missing or nothing
     * matches.
     */
    public Option<Element> findElementInPart(DocumentSource part, final String id) {
        final String relsPath = RelationshipPaths.instance.relsPathFor(part.name);
        Option relsPart = parts.find(new AbstractFunction1<DocumentSource, Object>() {

            public Object apply(DocumentSource v1) {
                DocumentSource part = v1;
                return BoxesRunTime.boxToBoolean(part.name == null ? relsPath == null : part.name.equals(relsPath));
            }
        });
        // The finder only carries id to the ElementIdMatcher below; its own apply is not used
        // here.
        final PartElementFinder idFinder = new PartElementFinder(id);

        Object result;
        if (!relsPart.isEmpty()) {
            DocumentSource relationshipsPart = (DocumentSource) relsPart.get();
            Node root = relationshipsPart.getDocument().getDocumentElement();
            ElementIdMatcher matcher = new ElementIdMatcher(idFinder);
            Element found = null;
            // first child element with a matching Id
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                // The found check runs at the top of each pass, so the loop stops on the sibling
                // after the first match and later matches never replace it.
                if (!ElementUtil.instance.isNull(found)) {
                    break;
                }
                if (child instanceof Element) {
                    Element childElement = (Element) child;
                    if (matcher.matches(childElement)) {
                        found = childElement;
                    }
                }
            }
            // Option.apply turns a null found into None.
            result = Option$.MODULE$.apply(found);
        } else {
            result = None$.MODULE$;
        }

        return (Option) result;
    }

    /**
     * Deep-copies the relationships part of part into a new document registered under newName's
     * relationships path. It returns None, and adds nothing, when part has no relationships.
     */
    public Option<Document> copyRelationships(String newName, DocumentSource part) {
        final String relsPath = RelationshipPaths.instance.relsPathFor(part.name);
        Option relsOption = parts.find(new AbstractFunction1<DocumentSource, Object>() {
            public Object apply(DocumentSource v1) {
                DocumentSource p = v1;
                return BoxesRunTime.boxToBoolean(p.name == null ? relsPath == null : p.name.equals(relsPath));
            }
        });

        Object result;
        if (!relsOption.isEmpty()) {
            Document relsDoc = ((DocumentSource) relsOption.get()).getDocument();
            Document newDoc = DocxXmlUtils.instance.documentBuilder.newDocument();
            // Standalone and XML version are copied so the copy serialises with the same
            // declaration as the source.
            newDoc.setXmlStandalone(relsDoc.getXmlStandalone());
            newDoc.setXmlVersion(relsDoc.getXmlVersion());
            newDoc.appendChild(newDoc.importNode((Node) relsDoc.getDocumentElement(), true));
            String relsPath2 = RelationshipPaths.instance.relsPathFor(newName);
            // The copy is added to parts even if a part with the same name already exists.
            // Uniqueness then depends on DocumentSource equality.
            parts.$plus$eq(new DocumentSource(newDoc, relsPath2));
            result = new Some(newDoc);
        } else {
            result = None$.MODULE$;
        }

        return (Option) result;
    }

    /**
     * Deep-clones part's document under newName and registers an Override for "/" + newName. It
     * also copies part's relationships, if any. The returned part is not added to parts here.
     */
    public DocumentSource clonePart(String newName, String contentType, DocumentSource part) {
        Object copied = part.getDocument().cloneNode(true);

        Object partOpt;
        if (copied instanceof Document) {
            Document doc = (Document) copied;
            addOverride((new scala.collection.mutable.StringBuilder()).append("/").append(newName).toString(), contentType);
            // The Some/None result is ignored; a part without relationships simply gets none.
            copyRelationships(newName, part);
            doc.setXmlStandalone(true);
            partOpt = new DocumentSource(doc, newName);
        } else {
            throw new MatchError(copied);
        }

        return (DocumentSource) partOpt;
    }

    /**
     * Removes part from parts and its Override from the content types. The Override is matched by
     * PartName "/" + part.name.
     */
    public void removePart(final DocumentSource part) {
        // This removal happens first, so on the exception below the part is already gone from
        // parts while its content-type data is left unchanged.
        parts.$minus$eq(part);
        Element partElement = XmlElements.instance.findChild(
                DocxXmlUtils.instance.asNode((Node) contentTypes.getDocumentElement()), new PartNameMatcher(part));
        if (ElementUtil.instance.isNotNull(partElement)) {
            ArrayList list = getContentEntries();
            ContentEntry element = new ContentEntry(ElementUtil.instance.toElement(partElement));
            // Works because ContentEntry equality compares the wrapped element and owner, so a
            // fresh wrapper equals the cached one.
            list.remove(element);
            contentTypes.getDocumentElement().removeChild(ElementUtil.instance.toElement(partElement));
        } else {
            throw new IllegalArgumentException((new StringBuilder()).append("Can't remove part ").append(part.name).toString());
        }
    }

    /**
     * Adds a clone of xml under the first free name of the form namePath/nameBase + number +
     * suffix. It registers an Override for it and appends the part to parts.
     */
    public DocumentSource addNumberedPart(final String namePath, String nameBase, final String contentType, Document xml, final String suffix) {
        LinkedHashSet existingNames = (LinkedHashSet) ((SetLike) parts.filter(new AbstractFunction1<DocumentSource, Object>() {
            public Object apply(DocumentSource v1) {
                // The lowercased name is tested against suffix as given, and all parts with that
                // suffix are counted, not only those with nameBase.
                return BoxesRunTime.boxToBoolean(v1.name.toLowerCase().endsWith(suffix));
            }
        })).map(new AbstractFunction1<DocumentSource, String>() {

            public String apply(DocumentSource v1) {
                return v1.name;
            }
        }, LinkedHashSet$.MODULE$.canBuildFrom());
        // The search starts one past the count. For example, with 3 parts ending in ".xml",
        // namePath "word" and nameBase "header", the first try is "word/header4.xml". If that name
        // is taken, the loop tries 5, and so on.
        int number = existingNames.size();
        String name;
        do {
            ++number;
            String newName = (new StringBuilder()).append(namePath).append("/").append(nameBase).append(BoxesRunTime.boxToInteger(number)).append(suffix).toString();
            name = newName;
        } while (existingNames.contains(name));

        addOverride((new scala.collection.mutable.StringBuilder()).append("/").append(name).toString(), contentType);
        DocumentSource doc;
        Node copy = xml.cloneNode(true);
        if (copy instanceof Document) {
            Document xmlPart = (Document) copy;
            xmlPart.setXmlStandalone(true);
            doc = new DocumentSource(xmlPart, name);
        } else {
            throw new MatchError(copy);
        }

        parts.$plus$eq(doc);
        return doc;
    }

    /**
     * Reads the whole zip from input and closes input. Any failure, including a missing
     * [Content_Types].xml, is rethrown unchecked.
     */
    public OpcPackage(InputStream input) {
        try {
            ZipInputStream zipStream = new ZipInputStream(input);
            // Pulls entries until getNextEntry returns null and skips directories. The iterator is
            // lazy, so PartFactory reads each entry's bytes right after that entry is opened and
            // before the next getNextEntry. The ++ consumes the whole iterator before input is
            // closed.
            LinkedHashSet parts = (LinkedHashSet) ((scala.collection.mutable.SetLike) LinkedHashSet$.MODULE$.apply(
                    (Seq) (Nil$.MODULE$)))
                    .$plus$plus(
                            package$.MODULE$.Iterator().continually(new ZipEntrySupplier(zipStream))
                                    .takeWhile(new NonNullFilter())
                                    .withFilter(new FileEntryFilter())
                                    .map(new PartFactory(zipStream))
                    );
            input.close();
            this.parts = parts;

            // The content-types part must be at the zip root under exactly "[Content_Types].xml".
            Option contentTypeElement = parts.find(new ContentTypesMatcher());
            if (!contentTypeElement.isEmpty()) {
                contentTypes = ((DocumentSource) contentTypeElement.get()).getDocument();
            } else {
                throw new FileNotFoundException("Zip doesn't have [Content_Types].xml");
            }
        } catch (Throwable e) {
            try {
                input.close();
            } catch (Throwable closeError) {
                e.addSuppressed(closeError);
            }
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so the original throwable propagates as is.
        // The RuntimeException return type lets callers write "throw rethrow(e)" where a value or
        // a throw is required.
        throw (T) thrown;
    }

    /**
     * Keeps only file entries; directory entries never become parts.
     */
    public final class FileEntryFilter extends AbstractFunction1<ZipEntry, Object> implements Serializable {
        public Object apply(ZipEntry v1) {
            return BoxesRunTime.boxToBoolean(!v1.isDirectory());
        }
    }

    /**
     * Ends the entry stream: takeWhile stops at the first null from getNextEntry.
     */
    public final class NonNullFilter extends AbstractFunction1<ZipEntry, Object> implements Serializable {
        public Object apply(ZipEntry v1) {
            return BoxesRunTime.boxToBoolean(v1 != null);
        }
    }

    /**
     * Matches a content-types child whose PartName equals "/" plus the given part's name.
     */
    public final class PartNameMatcher extends AbstractFunction1<Element, Object> implements Serializable {
        public Object apply(Element v1) {
            Element entry = v1;
            String partName = entry.getAttribute("PartName");
            String fullName = (new StringBuilder()).append("/").append(OpcPackage.PartNameMatcher.this.part.name).toString();
            return BoxesRunTime.boxToBoolean(partName == null ? fullName == null : partName.equals(fullName));
        }

        private final DocumentSource part;

        public PartNameMatcher(DocumentSource part) {
            this.part = part;
        }
    }

    /**
     * Identifies the content-types part by its exact, case-sensitive name.
     */
    public final class ContentTypesMatcher extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        public Object apply(DocumentSource v1) {
            String name = v1.name;
            return BoxesRunTime.boxToBoolean(name != null ? name.equals("[Content_Types].xml") : false);
        }
    }

    /**
     * Builds a DocumentSource from the zip entry that is currently open. It must be called before
     * the stream moves to the next entry, because it reads from the shared stream.
     */
    public final class PartFactory extends AbstractFunction1<ZipEntry, DocumentSource> implements Serializable {
        public DocumentSource apply(ZipEntry v1) {
            ZipEntry zipEntry = v1;
            // Reads the current entry up to its end, so the bytes are kept even when the entry is
            // also parsed.
            byte[] content = TextUtils.instance.readAll(zipStream);
            DocumentSource part;
            String lowerName = zipEntry.getName().toLowerCase();
            // The extension test ignores case. Only .rels, .xml and .vml entries are parsed;
            // anything else (images, fonts, etc.) stays as raw bytes with no document.
            if (!lowerName.endsWith(".rels") && !lowerName.endsWith(".xml") && !lowerName.endsWith(".vml")) {
                part = new DocumentSource((Option) None$.MODULE$, zipEntry.toString(), content);
            } else {
                part = new DocumentSource((Option<Document>) new Some<Document>(DocxXmlUtils.instance.parseXml(content)), zipEntry.toString(), content);
            }

            return part;
        }

        private final ZipInputStream zipStream;

        public PartFactory(ZipInputStream zipStream) {
            this.zipStream = zipStream;
        }
    }

    /**
     * Supplies the next entry each time it is called. Reading errors are rethrown unchecked, and a
     * null entry marks the end of the zip.
     */
    public final class ZipEntrySupplier extends AbstractFunction0<ZipEntry> implements Serializable {
        public ZipEntry apply() {
            ZipEntry entry;
            try {
                entry = zipStream.getNextEntry();
            } catch (Throwable e) {
                throw rethrow(e);
            }

            return entry;
        }

        private final ZipInputStream zipStream;

        public ZipEntrySupplier(ZipInputStream zipStream) {
            this.zipStream = zipStream;
        }
    }

    /**
     * Wraps one Default or Override element of the content types. It captures its ContentType and
     * PartName when built, so later attribute edits on the element are not reflected.
     */
    public final class ContentEntry implements Product, Serializable {
        final String partName;
        private final Element element;
        public final String contentType;
        /**
         * Guard for the lazy extension value; volatile so the unsynchronised read in
         * findPartsByContentTypes sees a published value.
         */
        volatile boolean extensionComputed;
        String extension;
        private OpcPackage owner;

        /**
         * Computes the part name without its first character on first call; it would fail for an
         * entry whose PartName is empty.
         */
        final String getExtension() {
            synchronized (this) {
                if (!ContentEntry.this.extensionComputed) {
                    ContentEntry.this.extension = ContentEntry.this.partName.substring(1);
                    ContentEntry.this.extensionComputed = true;
                }
            }

            return extension;
        }

        /**
         * Together with productArity and productElement, this makes toString and hashCode use only
         * the wrapped element, e.g. "Content(<element>)".
         */
        public String productPrefix() {
            return "Content";
        }

        public int productArity() {
            return 1;
        }

        /**
         * Index 0 is the only valid index; anything else throws IndexOutOfBoundsException.
         */
        public Object productElement(int index) {
            switch (index) {
                case 0:
                    return element;
            }

            throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        }

        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public boolean canEqual(Object other) {
            return other instanceof ContentEntry;
        }

        public int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Entries are equal when they belong to the same package and wrap an equal element; the
         * partName and contentType fields are not compared.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ContentEntry && ((ContentEntry) other).owner == owner) {
                    ContentEntry entry = (ContentEntry) other;
                    Element otherElement = entry.element;
                    if ((element == null ? otherElement == null : element.equals(otherElement)) && entry.canEqual(this)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * The element must not be null, since its attributes are read here.
         */
        public ContentEntry(Element element) {
            this.element = element;
            owner = OpcPackage.this;
            Product$class.$init$(this);
            contentType = element.getAttribute("ContentType");
            partName = element.getAttribute("PartName");
        }
    }
}
