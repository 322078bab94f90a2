/*
 * Loads a zip package fully into memory, parsing entries whose lower-cased names end with one of
 * three suffixes as XML templates and keeping every other entry as raw bytes with its compression
 * method. Callers then look up, add, copy and remove parts, keep per-part sibling relationship
 * parts in step, and edit one mandatory registry part whose Override and Default elements record
 * content types. write streams every part back out as a zip, optionally signing it. createRenderer
 * returns a function that applies TemplateOptions to an output part and then calls write. Shared
 * state is the entries list with its upper-case name set, the relationship caches and one scratch
 * buffer. Fixed strings come from decrypt, which reads a table built in the static initializer.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Tuple2;

final class DocxTemplate {
    /**
     * Qualified names used to match and build elements and attributes. The static initializer
     * fills all of them after the string table exists, so any method that reads them depends on
     * that initializer having run first.
     */
    private static final QualifiedName RELATIONSHIP_NODE;
    public static final QualifiedName TYPE_ATTR;
    public static final QualifiedName TARGET_ATTR;
    public static final QualifiedName ID_ATTR;
    public static final QualifiedName TARGET_MODE_ATTR;
    private static final QualifiedName OVERRIDE_NODE;
    private static final QualifiedName DEFAULT_NODE;
    private static final QualifiedName PART_NAME_ATTR;
    static final QualifiedName CONTENT_TYPE_ATTR;
    static final QualifiedName EXTENSION_ATTR;
    /**
     * The same empty list is returned by relationshipsOf for every part without a relationship
     * part, so callers must not add to it.
     */
    private static final ArrayList<TemplateNode> EMPTY_NODES;
    /**
     * Stands in as the original-data array for parts created in memory rather than read from the
     * zip.
     */
    private static final byte[] EMPTY_BYTES;
    private static final QualifiedName BODY_NODE;
    private static final QualifiedName HEADER_NODE;
    private static final QualifiedName EXTRA_NODE;
    private static final QualifiedName MAP_NODE;
    private static final QualifiedName KEY_ATTR;
    private static final QualifiedName ENTRY_NODE;
    private static final QualifiedName FLAG_NODE;
    private static final QualifiedName FLAG_VALUE_ATTR;
    private static final QualifiedName FIRST_FLAG_ATTR;
    private static final QualifiedName OPEN_DELIM_ATTR;
    private static final QualifiedName CLOSE_DELIM_ATTR;
    private static final QualifiedName BRACKETS_PATTERN;
    private static final QualifiedName BRACES_PATTERN;
    private static final QualifiedName CHEVRONS_PATTERN;
    /**
     * Parsed into a fresh DOM element each time createSigner runs, so the shared bytes themselves
     * are never changed.
     */
    private static final byte[] SIGNATURE_TEMPLATE;

    /**
     * Checked once per entry in write and before each serializeDocument, so a cancelled render
     * stops between parts, not in the middle of one.
     */
    public final DocumentFactory.CancellationToken cancellationToken;
    public final DocumentSettings settings;
    public final DocumentBuilderFactory documentBuilderFactory;
    public final TransformerFactory transformerFactory;
    public final XMLInputFactory xmlInputFactory;
    public final XMLOutputFactory xmlOutputFactory;
    /**
     * A single scratch output reused by write, by serializeDocument and by part copies. Each user
     * resets it first, so its contents are valid only until the next of these calls;
     * serializeDocument takes its bytes out with toByteArray before returning.
     */
    public final Callback exposedBuffer = new Callback();
    public final DocumentBuilder documentBuilder;
    /**
     * Insertion order is the order write emits the parts into the zip.
     */
    public final ArrayList<TemplateDocument> entries;
    /**
     * Upper-cased names of the registered parts, used by uniqueEntryName to avoid names that
     * differ only in case. register and removeEntry keep it in step with entries, so new parts
     * should go through register rather than entries.add.
     */
    private final HashSet<String> upperCaseNames;
    /**
     * Per part name, the relationship ids already handed out or present. uniqueRelationshipId
     * fills a slot lazily from the part's relationship children, and addRelationship adds to a
     * slot only once it exists.
     */
    private final HashMap<String, HashSet<String>> relationshipsByPart;
    /**
     * The registry part found by exact name in the constructor. Content-type edits, Default
     * lookups and the relationships() cache all read its root.
     */
    private final TemplateDocument documentEntry;
    /**
     * Built lazily by relationships() from the registry's Default elements. addDefault and
     * removeEntry update it alongside the tree once it exists.
     */
    private ArrayList<IdReference> relationshipCache;

    /**
     * Reads every non-directory entry of the zip stream into memory and fails if the registry part
     * is absent. No parts are loaded on demand later.
     */
    public DocxTemplate(InputStream input, DocumentFactory.CancellationToken cancellationToken, DocumentSettings settings,
            DocumentBuilderFactory documentBuilderFactory, TransformerFactory transformerFactory,
            XMLInputFactory xmlInputFactory, XMLOutputFactory xmlOutputFactory) {
        // Every Throwable, checked ones included, is rethrown unchanged through sneakyThrow, so
        // the constructor declares no checked exceptions yet can throw IOException or a parser
        // configuration exception.
        try {
            entries = new ArrayList<>();
            upperCaseNames = new HashSet<>();
            relationshipsByPart = new HashMap<>();

            this.cancellationToken = cancellationToken;
            this.settings = settings;
            this.documentBuilderFactory = documentBuilderFactory;
            this.transformerFactory = transformerFactory;
            this.xmlInputFactory = xmlInputFactory;
            this.xmlOutputFactory = xmlOutputFactory;
            // One DocumentBuilder per instance, used later by createSigner to parse its XML
            // fragments.
            this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
            ZipInputStream stream = new ZipInputStream(input);

            for (ZipEntry entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry()) {
                if (entry.isDirectory())
                    continue;

                // The whole entry is held in memory. Its size as recorded in the zip header is
                // cast to int and passed to readBytes.
                byte[] entryBytes = CharUtils.readBytes(stream, (int) entry.getSize());

                // Lower-casing with Locale.ROOT makes the suffix test case-insensitive and
                // independent of the default locale. The part itself keeps the name's original
                // case from entry.toString().
                String entryName = entry.getName().toLowerCase(Locale.ROOT);
                // Parts matching one of these three suffixes are parsed into templates at load
                // time, so a malformed XML part aborts the whole load.
                if (entryName.endsWith(decrypt(-9116, -917))
                        || entryName.endsWith(decrypt(-9202, -4773))
                        || entryName.endsWith(decrypt(-9091, 20374))) {
                    register(TemplateDocument.xml(new Template(new ByteArrayInputStream(entryBytes), xmlInputFactory),
                            entry.toString(), entryBytes));
                } else {
                    // Other parts keep their original compression method, which write copies onto
                    // the new zip entry.
                    register(TemplateDocument.binary(entry.toString(), entry.getMethod(), entryBytes));
                }
            }

            // Exact, case-sensitive name match. The first part with that name becomes the registry
            // for all later content-type edits.
            documentEntry = Utils.find(entries, entry -> decrypt(-9192, -3816).equals(entry.name));
            if (documentEntry == null)
                throw new FileNotFoundException(decrypt(-9201, -19867));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Adds the part to both collections and returns it, so callers can register and keep the
     * reference in one expression.
     */
    private TemplateDocument register(TemplateDocument entry) {
        entries.add(entry);
        upperCaseNames.add(entry.name.toUpperCase(Locale.ROOT));
        return entry;
    }

    /**
     * Parses bytes with this instance's input factory. IOException is wrapped in
     * UncheckedIOException, XMLStreamException in RuntimeException, and anything else is rethrown
     * unchanged.
     */
    public final Template createTemplate(byte[] bytes) {
        try {
            return new Template(new ByteArrayInputStream(bytes), this.xmlInputFactory);
        } catch (Exception e) {
            if (e instanceof IOException)
                throw new UncheckedIOException((IOException) e);
            if (e instanceof XMLStreamException)
                throw new RuntimeException(e);
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns whatever Utils.find picks from the entries for the predicate, searched in load and
     * registration order.
     */
    public final TemplateDocument findEntry(Predicate<TemplateDocument> predicate) {
        return Utils.find(entries, predicate);
    }

    /**
     * Linear scan with an exact, case-sensitive name match, so the first registered part with that
     * name wins. When mandatory, a miss throws IllegalArgumentException whose message ends with
     * the requested name; otherwise it returns null.
     */
    public final TemplateDocument findEntry(String name, boolean mandatory) {
        for (TemplateDocument documentPart : entries) {
            if (documentPart.name.equals(name))
                return documentPart;
        }
        if (mandatory)
            throw new IllegalArgumentException(decrypt(-9214, -21947) + name);

        return null;
    }

    /**
     * Built on first use from the Default elements of the registry root. Later changes to the tree
     * are reflected only through addDefault and removeEntry, which also edit this list.
     */
    private ArrayList<IdReference> relationships() {
        if (relationshipCache == null) {
            relationshipCache = new ArrayList<>();
            for (TemplateNode nodeDef : documentEntry.root().elements(DEFAULT_NODE)) {
                relationshipCache.add(new IdReference(nodeDef));
            }
        }
        return relationshipCache;
    }

    /**
     * First collects the getId values of registry references whose namespaceUri is one of the
     * given names and whose rawValue is not empty. It then keeps the entries whose name equals one
     * of those ids, in entry order.
     */
    public final ArrayList<TemplateDocument> entriesWithNames(Set<String> names) {
        HashSet<String> ids = new HashSet<>();
        for (IdReference rd : relationships()) {
            if (names.contains(rd.namespaceUri) && !rd.rawValue.isEmpty()) {
                ids.add(rd.getId());
            }
        }
        return Utils.filter(entries, c -> ids.contains(c.name));
    }

    /**
     * Keeps parts whose name starts with one fixed prefix but not with a second one, and ends with
     * a fixed suffix.
     */
    public final ArrayList<TemplateDocument> partEntries() {
        return Utils.filter(entries, c -> c.name.startsWith(decrypt(-9102, 27300))
                && !c.name.startsWith(decrypt(-9184, -9391))
                && c.name.endsWith(decrypt(-9165, -13779)));
    }

    /**
     * Scans parts matching the name filter in entry order. For each relationship of one fixed
     * type, it resolves the target against the part's name and checks whether the linked part's
     * root carries a fixed attribute. The first qualifying part yields its name with readEntries
     * of its own root. With no match it returns a null name with EmptyValues.entries.
     */
    public final Map.Entry<String, Map.Entry<String, String>[]> findFirstLinkedEntry() {
        for (TemplateDocument entry : entries) {
            if (entry.name.startsWith(decrypt(-9209, -10406))
                    && !entry.name.startsWith(decrypt(-9195, 29640))
                    && entry.name.endsWith(decrypt(-9202, -4773))) {
                for (TemplateNode relationshipNode : relationshipsOf(entry.name)) {
                    if (decrypt(-9101, 28850).equals(relationshipNode.attribute(TYPE_ATTR))) {
                        TemplateDocument linkedEntry = findEntry(Utils.resolve(entry.name, relationshipNode.attribute(TARGET_ATTR)),
                                false);
                        if (linkedEntry != null) {
                            TemplateElement linkedRoot = linkedEntry.template().root;
                            String attributeName = decrypt(-9211, -2493);
                            boolean found = false;
                            if (linkedRoot.attributes != null) {
                                for (Attribute2 attribute : linkedRoot.attributes) {
                                    if (attributeName.equals(attribute.name)) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            // The source part must also report isLoaded. An unloaded part is
                            // skipped even when its linked part has the attribute, and the scan
                            // moves on to later relationships and parts.
                            if (found && entry.isLoaded()) {
                                return new AbstractMap.SimpleEntry<>(entry.name,
                                        readEntries(entry.template().root));
                            }
                        }
                    }
                }
            }
        }
        return new AbstractMap.SimpleEntry<>(null, EmptyValues.entries);
    }

    /**
     * Delegates to entriesWithNames with a one-element set.
     */
    public final ArrayList<TemplateDocument> entriesWithName(String name) {
        return entriesWithNames(Collections.singleton(name));
    }

    /**
     * Matches on rawValue, not on getId, and takes the first match. A missing id throws
     * IllegalArgumentException whose message ends with the id.
     */
    public final IdReference findRelationship(String id) {
        IdReference rd = Utils.find(relationships(), x -> x.rawValue.equals(id));
        if (rd == null)
            throw new IllegalArgumentException(decrypt(-9108, 14429) + id);
        return rd;
    }

    /**
     * Changes nothing in the package. It looks up a registry reference by namespaceUri, falling
     * back to one whose namespaceUri equals elementId. A found reference with a non-empty rawValue
     * replaces targetValue with its getId. The part with the resulting name is returned, or
     * IllegalArgumentException is thrown.
     */
    public final TemplateDocument addRelationship(String namespaceUri, String elementId, String targetValue) {
        IdReference rd = Utils.find(relationships(), x -> x.namespaceUri.equals(namespaceUri));
        if (rd != null) {
            targetValue = rd.rawValue.isEmpty() ? targetValue : rd.getId();
        } else {
            rd = Utils.find(relationships(), x -> x.namespaceUri.equals(elementId));
            if (rd != null) {
                targetValue = rd.rawValue.isEmpty() ? targetValue : rd.getId();
            }
        }

        // Copied into an effectively final local so the lambda below can capture the value chosen
        // above.
        String finalTargetValue = targetValue;
        TemplateDocument entry = Utils.find(entries, x -> x.name.equals(finalTargetValue));
        if (entry == null)
            throw new IllegalArgumentException(decrypt(-9092, 27865) + finalTargetValue + "");
        return entry;
    }

    /**
     * Writes parts in entry order and returns the ZipOutputStream wrapping the caller's stream.
     * finish writes the central directory without closing the underlying stream, so closing stays
     * with the caller.
     */
    public final OutputStream write(OutputStream fileStream, Map.Entry<X509Certificate, PrivateKey> signatureInfo) {
        try {
            // With no parts at all, no zip structure is written and the caller's stream is
            // returned untouched.
            if (entries.isEmpty())
                return fileStream;

            ZipOutputStream zipStream = new ZipOutputStream(fileStream);
            // Only the signer uses this transformer, at the end of the loop.
            Transformer transformer = transformerFactory.newTransformer();

            // The signer is created before any part is written. createSigner adds content types to
            // the registry and a relationship to the root relationship part, and both edits land
            // in the output because those parts are written afterwards.
            SignedPackage signedPackage = signatureInfo != null
                    ? createSigner(this, zipStream, signatureInfo.getKey(), signatureInfo.getValue())
                    : null;

            // One CRC32 is shared by all entries and reset before every use.
            CRC32 crc = new CRC32();

            for (TemplateDocument documentPart : entries) {
                ZipEntry zipEntry = new ZipEntry(documentPart.name);
                // Each entry keeps the part's method. ZipOutputStream requires size and CRC before
                // putNextEntry for STORED entries, and that requirement drives both branches
                // below.
                zipEntry.setMethod(documentPart.method);

                cancellationToken.throwIfCancellationRequested();

                exposedBuffer.reset();

                if (signedPackage == null) {
                    int knownSize;
                    // Unchanged STORED parts take their size and CRC from the original bytes.
                    // knownSize then stops the next branch from rendering into the buffer, so the
                    // part streams directly. The precomputed values hold only if the part's write
                    // emits exactly data.
                    if (!documentPart.modified && documentPart.content == null && documentPart.replacement == null
                            && documentPart.method == ZipEntry.STORED) {
                        // unchanged stored part: size and checksum come from the original bytes
                        crc.reset();
                        crc.update(documentPart.data);
                        zipEntry.setCrc(crc.getValue());
                        zipEntry.setSize(documentPart.data.length);
                        knownSize = documentPart.data.length;
                    } else {
                        knownSize = -1;
                    }

                    // A STORED part whose output may differ from its original bytes is rendered
                    // fully into the buffer first. Its length and CRC are then set, and the bytes
                    // are copied into the zip.
                    if (documentPart.method == ZipEntry.STORED && knownSize == -1) {
                        // stored entries need size and checksum before writing, so render into the buffer first
                        documentPart.write(exposedBuffer, exposedBuffer, xmlOutputFactory, cancellationToken);
                        zipEntry.setSize(exposedBuffer.size());
                        crc.reset();
                        crc.update(exposedBuffer.buffer(), 0, exposedBuffer.size());
                        zipEntry.setCrc(crc.getValue());
                        zipStream.putNextEntry(zipEntry);
                        zipStream.write(exposedBuffer.buffer(), 0, exposedBuffer.size());
                    } else {
                        // DEFLATED parts, and unchanged STORED ones, stream straight into the zip.
                        // The buffer is passed only as scratch space.
                        zipStream.putNextEntry(zipEntry);
                        documentPart.write(zipStream, exposedBuffer, xmlOutputFactory, cancellationToken);
                    }
                } else {
                    // When signing, every part is rendered into the buffer so the signer sees the
                    // exact bytes written. Size is set for all methods, and CRC only for STORED,
                    // because the deflater computes its own.
                    documentPart.write(exposedBuffer, exposedBuffer, xmlOutputFactory, cancellationToken);

                    zipEntry.setSize(exposedBuffer.size());

                    if (documentPart.method == ZipEntry.STORED) {
                        crc.reset();
                        crc.update(exposedBuffer.buffer(), 0, exposedBuffer.size());
                        zipEntry.setCrc(crc.getValue());
                    }
                    zipStream.putNextEntry(zipEntry);
                    zipStream.write(exposedBuffer.buffer(), 0, exposedBuffer.size());

                    // update receives the buffer's backing array, which the next iteration resets.
                    // Anything the signer keeps must therefore be taken during this call.
                    signedPackage.update(documentPart, exposedBuffer.buffer(), exposedBuffer.size());
                }

                zipStream.closeEntry();
            }

            if (signedPackage != null) {
                // Signature output is produced only after every part has been written and fed to
                // the signer, using the shared transformer and buffer.
                signedPackage.transform(transformer, exposedBuffer);
            }

            // finish, not close, so the returned stream can still be closed by the caller.
            zipStream.finish();

            return zipStream;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Despite the parameter name, the value is compared, ignoring case, with the PartName of
     * existing Override elements. A match means nothing is added. A new Override goes right after
     * the last existing one, or becomes the root's first child when there are none.
     */
    public final void addContentType(String extension, String contentType) {
        TemplateNode types = documentEntry.root();
        ArrayList<TemplateNode> overrides = types.elements(OVERRIDE_NODE);
        boolean exists = Utils.any(overrides,
                o -> extension.equalsIgnoreCase(o.attribute(PART_NAME_ATTR)));
        if (!exists) {
            TemplateNode override = new TemplateNode(OVERRIDE_NODE, types.prefix);
            override.setAttribute(PART_NAME_ATTR, extension);
            override.setAttribute(CONTENT_TYPE_ATTR, contentType);
            if (!overrides.isEmpty()) {
                overrides.get(overrides.size() - 1).insertAfter(override);
            } else {
                types.addFirst(override);
            }
        }
    }

    /**
     * Appends a Default with the given extension and content type to the registry and to the
     * relationships() list. No duplicate check is made; uniqueEntryName is its only caller and
     * passes names it has just made unique.
     */
    private void addDefault(String extension, String contentType) {
        TemplateNode d = new TemplateNode(DEFAULT_NODE, documentEntry.prefix());
        d.setAttribute(CONTENT_TYPE_ATTR, contentType);
        d.setAttribute(EXTENSION_ATTR, extension);
        documentEntry.root().append(d);
        relationships().add(new IdReference(d));
    }

    /**
     * Returns the sibling relationship part of partName, found by exact name through siblingPath,
     * or null.
     */
    public final TemplateDocument findEntryByPath(String partName) {
        String relsPart = DocxTemplate.siblingPath(partName);
        return Utils.find(entries, c -> c.name.equals(relsPart));
    }

    /**
     * Reuses an existing relationship part when there is one. Otherwise it registers a new empty
     * one whose root carries the namespace of RELATIONSHIP_NODE. The new part gets no Default in
     * the registry.
     */
    public final TemplateDocument getOrCreateEntry(String partName) {
        TemplateDocument relationshipsEntry = findEntryByPath(partName);
        if (relationshipsEntry != null)
            return relationshipsEntry;

        String relsPart = DocxTemplate.siblingPath(partName);
        TemplateElement root = new TemplateElement(decrypt(-9109, 21265));
        relationshipsEntry = register(TemplateDocument.xml(new Template(root), relsPart,
                EMPTY_BYTES));
        relationshipsEntry.root().setAttribute("", RELATIONSHIP_NODE.namespace);
        return relationshipsEntry;
    }

    /**
     * Reserves an id unique within the part's relationships, then appends a relationship whose
     * target is the entry's full name as stored, not a path relative to the part.
     */
    public final String addRelationshipTo(String elementId, String type, TemplateDocument entry) {
        String id = uniqueRelationshipId(elementId);
        addRelationship(elementId, type, "" + entry.name, id);
        return id;
    }

    /**
     * Ids are the fixed prefix followed by a number. Candidates start at one past the count of ids
     * already known. With 3 known ids the first try is prefix4, then prefix5, until one is unused.
     */
    public final String uniqueRelationshipId(String elementId) {
        HashSet<String> existingIds = relationshipsByPart.get(elementId);
        if (existingIds == null) {
            existingIds = new HashSet<>();
            for (TemplateNode rel : relationshipsOf(elementId)) {
                existingIds.add(rel.attribute(ID_ATTR));
            }
            relationshipsByPart.put(elementId, existingIds);
        }

        String id = null;
        for (int i = 1; ; i++) {
            id = decrypt(-9093, -18484) + (existingIds.size() + i);
            if (!existingIds.contains(id))
                break;
            id = null;
        }
        // Recorded right away, so two calls before any addRelationship still get different ids.
        existingIds.add(id);
        return id;
    }

    /**
     * No duplicate check on the id. The id goes into the cache only when the cache for this part
     * already exists; otherwise uniqueRelationshipId later reads it from the tree anyway.
     */
    public final TemplateNode addRelationship(String elementId, String type, String target, String id) {
        HashSet<String> existingIds = relationshipsByPart.get(elementId);
        if (existingIds != null)
            existingIds.add(id);

        // Creates the sibling relationship part on demand, so the first relationship of a part
        // also registers that part.
        TemplateDocument relationshipsEntry = getOrCreateEntry(elementId);
        TemplateNode root = relationshipsEntry.root();
        TemplateNode relationship = new TemplateNode(RELATIONSHIP_NODE,
                relationshipsEntry.prefix());
        root.append(relationship);
        relationship.setAttribute(ID_ATTR, id);
        relationship.setAttribute(TYPE_ATTR, type);
        relationship.setAttribute(TARGET_ATTR, target);

        return relationship;
    }

    /**
     * Returns the live child list of the relationship root, so later edits to the tree are visible
     * through it.
     */
    public final ArrayList<TemplateNode> relationshipsOf(String partName) {
        TemplateDocument relationshipsEntry = findEntryByPath(partName);
        if (relationshipsEntry == null)
            return EMPTY_NODES;
        return relationshipsEntry.root().children();
    }

    /**
     * Silently does nothing when the part has no relationship part or no relationship with that
     * id.
     */
    public final void setRelationshipTarget(TemplateDocument part, String id, String value) {
        String relsPart = DocxTemplate.siblingPath(part.name);
        TemplateDocument relationshipsEntry = Utils.find(entries, c -> c.name.equals(relsPart));
        if (relationshipsEntry == null)
            return;

        TemplateNode rel = relationshipsEntry.root().findChild(c -> id.equals(c.attribute(ID_ATTR)));
        if (rel != null) {
            rel.setAttribute(TARGET_ATTR, value);
        }
    }

    /**
     * Returns null both when the part has no relationship part and when no relationship has that
     * id.
     */
    public final TemplateNode findRelationshipNode(TemplateDocument part, String id) {
        String relsPart = DocxTemplate.siblingPath(part.name);

        TemplateDocument relationshipsEntry = Utils.find(entries, c -> c.name.equals(relsPart));
        if (relationshipsEntry == null)
            return null;

        return relationshipsEntry.root().findChild(c -> id.equals(c.attribute(ID_ATTR)));
    }

    /**
     * Removes only the relationship element. The part it targets stays registered and is still
     * written.
     */
    public final void removeContent(TemplateDocument part, String id) {
        String relsPart = DocxTemplate.siblingPath(part.name);

        TemplateDocument relationshipsEntry = Utils.find(entries, c -> c.name.equals(relsPart));
        if (relationshipsEntry == null)
            return;

        TemplateNode rel = relationshipsEntry.root().findChild(c -> id.equals(c.attribute(ID_ATTR)));
        if (rel != null) {
            rel.remove();
        }
    }

    /**
     * Removes the part and its name first, then requires a Default whose Extension equals the part
     * name. When none exists, IllegalArgumentException is thrown after the part has already left
     * entries.
     */
    public final void removeEntry(TemplateDocument part) {
        entries.remove(part);
        upperCaseNames.remove(part.name.toUpperCase(Locale.ROOT));

        String extension = "" + part.name;
        TemplateNode d = documentEntry.root().findChild(o -> extension.equals(o.attribute(EXTENSION_ATTR)));
        if (d == null)
            throw new IllegalArgumentException(decrypt(-9115, -21734) + part.name);

        // The cache entry and the tree node are removed together so the two stay in step.
        relationships().removeIf(c -> c.node == d);
        d.remove();

        // The part's own relationship part is removed too when it exists. A missing Default for it
        // is tolerated, unlike for the main part.
        TemplateDocument rels = findEntryByPath(part.name);
        if (rels == null)
            return;

        entries.remove(rels);
        upperCaseNames.remove(rels.name.toUpperCase(Locale.ROOT));
        String relsExtension = "" + rels.name;
        TemplateNode relsExtensionNode = documentEntry.root().findChild(o -> relsExtension.equals(o.attribute(EXTENSION_ATTR)));
        if (relsExtensionNode == null)
            return;

        relationships().removeIf(c -> c.node == relsExtensionNode);
        relsExtensionNode.remove();
    }

    /**
     * Makes a unique name from name plus id with the source's extension and registers its Default
     * with contentType. It then copies the source's relationship part, if any, under the new
     * sibling path, and copies the source under the new name. The relationship copy is registered
     * first, so write emits it first, and it gets no Default of its own.
     */
    public final TemplateDocument addBinaryEntry(String name, String id, String contentType, TemplateDocument relationshipTarget) {
        String partName = uniqueEntryName(name + "" + id, contentType, relationshipTarget.extension);

        String relsPath = DocxTemplate.siblingPath(relationshipTarget.name);
        TemplateDocument relationshipsEntry = Utils.find(entries, c -> c.name.equals(relsPath));
        if (relationshipsEntry != null) {
            register(relationshipsEntry.copy(siblingPath(partName),
                    exposedBuffer, xmlInputFactory, xmlOutputFactory, cancellationToken));
        }

        return register(relationshipTarget.copy(partName, exposedBuffer, xmlInputFactory, xmlOutputFactory,
                cancellationToken));
    }

    /**
     * Unique name with a fixed suffix and a registered Default. The part is backed by the given
     * template, with EMPTY_BYTES as original data.
     */
    public final TemplateDocument addTemplate(String partName, String contentType, Template template) {
        partName = uniqueEntryName(partName, contentType, decrypt(-9202, -4773));
        TemplateDocument documentPart = TemplateDocument.xml(template, partName, EMPTY_BYTES);
        documentPart = register(documentPart);
        return documentPart;
    }

    /**
     * Registers raw content under a unique name with the given method and content type.
     */
    public final TemplateDocument addBinary(String name, int method, String contentType, byte[] content, String extension) {
        String entryName = uniqueEntryName(name, contentType, extension);
        TemplateDocument documentPart = TemplateDocument.binary(entryName, method, content);
        documentPart = register(documentPart);
        return documentPart;
    }

    /**
     * Takes width and height from the document element's attributes, falling back to its viewBox.
     * It caps scalable sizes to a width of 630, stores the serialized document as a new DEFLATED
     * part and returns the size in EMU.
     */
    public final PageSize readPageSize(String partName, Document document) {
        String widthString = document.getDocumentElement().getAttribute(decrypt(-9166, 14911))
                .toLowerCase(Locale.ROOT);
        String heightString = document.getDocumentElement().getAttribute(decrypt(-9131, -4663))
                .toLowerCase(Locale.ROOT);
        Attr viewBox = document.getDocumentElement().getAttributeNode(decrypt(-9213, -5038));
        float w = -1;
        float h = -1;
        boolean scalable = false;
        // Both attributes must be present for either to be used. A value that does not parse
        // leaves that dimension at -1, which the viewBox step below can then fill.
        if (!widthString.isEmpty() && !heightString.isEmpty()) {
            try {
                scalable = widthString.endsWith(decrypt(-9154, -21553));
                // When the value ends with one of the listed two-character units, those two
                // characters are dropped before parsing.
                String width = widthString.endsWith(decrypt(-9183, -5731))
                        || widthString.endsWith(decrypt(-9199, -19401))
                        ? widthString.substring(0, widthString.length() - 2)
                        : widthString;
                String height = heightString.endsWith(decrypt(-9183, -5731))
                        || heightString.endsWith(decrypt(-9095, -19859))
                        ? heightString.substring(0, heightString.length() - 2)
                        : heightString;
                try {
                    w = Float.parseFloat(width);
                } catch (NumberFormatException e) {
                }

                try {
                    h = Float.parseFloat(height);
                } catch (NumberFormatException e) {
                }
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        // Used only when a dimension is still missing and the viewBox splits on spaces into
        // exactly four parts. Its third part fills the width, its fourth the height, and the image
        // is then treated as scalable.
        if (viewBox != null && (w < 0 || h < 0)) {
            String[] parts = CharUtils.split(viewBox.getValue(), ' ');
            if (parts.length == 4) {
                scalable = true;
                if (w < 0) {
                    try {
                        w = Float.parseFloat(parts[2]);
                    } catch (NumberFormatException e) {
                    }
                }
                if (h < 0) {
                    try {
                        h = Float.parseFloat(parts[3]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        try {
            // limit the width to 630 and keep the aspect ratio
            if (scalable && w > 630 && h > 0) {
                float ratio = w / 630;
                w = 630;
                h /= ratio;
            }

            // Fallback 200 by 150 when either dimension is still negative. A parsed zero is kept
            // as is.
            if (w < 0 || h < 0) {
                w = 200;
                h = 150;
            }
        } catch (NumberFormatException e) {
            throw e;
        }

        // addContentType skips its work when the Override already exists, so repeated calls add it
        // only once.
        addContentType(decrypt(-9113, 3663), decrypt(-9198, 17316));
        TemplateDocument imageDef = register(TemplateDocument.binary(
                uniqueEntryName(partName, decrypt(-9098, 200), decrypt(-9111, -19983)),
                ZipEntry.DEFLATED, serializeDocument(document)));
        // pixels at 96 dpi to EMU
        return new PageSize(imageDef, (long) (w * 914400 / 96),
                (long) (h * 914400 / 96));
    }

    /**
     * Uses the shared buffer, so it must not run while write is using that buffer for a part.
     */
    private byte[] serializeDocument(Document document) {
        cancellationToken.throwIfCancellationRequested();
        exposedBuffer.reset();

        try {
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(decrypt(-9114, 16167), decrypt(-9164, 1362));
            transformer.transform(new DOMSource(document), new StreamResult(exposedBuffer));
        } catch (TransformerException e) {
            // Transformer failures surface as IllegalArgumentException with the original as cause.
            throw new IllegalArgumentException(decrypt(-9215, 13059), e);
        }
        return exposedBuffer.toByteArray();
    }

    /**
     * Starts numbering after the count of parts that already share the prefix and extension, then
     * increments while the upper-cased candidate is taken. With p1.x and p2.x present, prefix p
     * and extension .x first try p3.x. A Default keyed by the full name is always registered, even
     * if the caller never registers the part.
     */
    private String uniqueEntryName(String prefix, String id, String extension) {
        int counter = 0;
        for (TemplateDocument entry : entries) {
            if (entry.name.startsWith(prefix) && entry.name.endsWith(extension))
                counter++;
        }

        String entryName;
        while (true) {
            entryName = prefix + (++counter) + extension;
            if (!upperCaseNames.contains(entryName.toUpperCase(Locale.ROOT)))
                break;
        }

        addDefault("" + entryName, id);

        return entryName;
    }

    /**
     * Puts a fixed directory segment before the file name and a fixed suffix after it. For a/b the
     * result is a/, then the segment, then b, then the suffix. Without a slash, p is 0 and the
     * segment leads the string.
     */
    public static String siblingPath(String source) {
        int p = source.lastIndexOf('/') + 1;
        String fileName = source.substring(p);
        return source.substring(0, p) + decrypt(-9181, 10015) + fileName + decrypt(-9188, 9214);
    }

    /**
     * Takes only the first matching descendant. The returned attribute node may still be null when
     * that element lacks the image reference attribute.
     */
    private static Attribute findAttribute(TemplateNode anchor, QualifiedName qualifiedName) {
        ArrayList<TemplateNode> pic = anchor.descendants(qualifiedName);
        if (pic.isEmpty())
            return null;

        return pic.get(0).attributeNode(Utils.IMAGE_REF_ATTR);
    }

    /**
     * Rejects anchors that already hold a document-image reference and requires a plain image
     * reference to point at the new image.
     */
    public final void addImage(String imageUri, String relationshipId, TemplateNode anchor, ImageInfo image) {
        if (findAttribute(anchor, Utils.DOCUMENT_IMAGE_NODE) != null)
            throw new IllegalArgumentException(decrypt(-9089, 28403));

        Attribute targetRef = findAttribute(anchor, Utils.IMAGE_NODE);
        if (targetRef == null)
            throw new IllegalArgumentException(decrypt(-9189, -9252) + anchor);

        addImageEntry(imageUri, relationshipId, image, targetRef);
    }

    /**
     * Requires the document-image reference. It stores the serialized document as a DEFLATED part
     * and points that reference at a new relationship. Only when a plain image reference also
     * exists is the converter called; a null result leaves that reference unchanged.
     */
    public final void addImageFromDocument(String imageUri, String relationshipId, TemplateNode anchor, Document document,
            Function<Document, ImageInfo> converter) {
        Attribute refId = findAttribute(anchor, Utils.DOCUMENT_IMAGE_NODE);
        if (refId == null)
            throw new IllegalArgumentException(decrypt(-9090, 31505));

        Attribute targetRef = findAttribute(anchor, Utils.IMAGE_NODE);
        TemplateDocument imageDef = addBinary(imageUri + decrypt(-9096, -9330),
                ZipEntry.DEFLATED, decrypt(-9098, 200), serializeDocument(document), decrypt(-9120, 23475));
        refId.setValue(addRelationshipTo(relationshipId, decrypt(-9193, 23249), imageDef));
        if (targetRef != null) {
            ImageInfo image = converter.apply(document);
            if (image != null)
                addImageEntry(imageUri, relationshipId, image, targetRef);
        }
    }

    /**
     * Stores the image uncompressed, since STORED reuses image.content directly. The content type
     * is a fixed prefix followed by the image extension.
     */
    private void addImageEntry(String imageUri, String relationshipId, ImageInfo image, Attribute targetRef) {
        TemplateDocument imageDef = addBinary(imageUri + decrypt(-9110, -10346),
                ZipEntry.STORED, decrypt(-9162, 2331) + image.extension, image.content, "" + image.extension);
        targetRef.setValue(addRelationshipTo(relationshipId, decrypt(-9185, 15318), imageDef));
    }

    /**
     * Records every relationship with the relationship part it belongs to, but follows only those
     * whose TargetMode differs from one fixed value. The target is resolved against dp's name with
     * its last segment and the separator before it removed.
     */
    private static void collectRelated(TemplateDocument dp, DocxTemplate template, TemplateNode r,
            LinkedHashSet<TemplateDocument> relatedEntries, ArrayList<Tuple2<TemplateDocument, TemplateNode>> relations) {
        relations.add(new Tuple2<>(dp, r));
        if (decrypt(-9163, -12731).equals(r.attribute(TARGET_MODE_ATTR)))
            return;
        String target = Utils.resolve(dp.name.substring(0, dp.name.length() - dp.fileName.length() - 1),
                r.attribute(TARGET_ATTR));
        if (target.startsWith(""))
            target = target.substring(1);
        TemplateDocument targetEntry = template.findEntry(target, false);
        // LinkedHashSet.add returns false for parts already visited, which stops cycles and keeps
        // first-visit order. Nested relationships are recorded under the target's own relationship
        // part.
        if (targetEntry != null && relatedEntries.add(targetEntry)) {
            TemplateDocument targetRelations = template.findEntryByPath(targetEntry.name);
            if (targetRelations != null) {
                for (TemplateNode nestedNode : template.relationshipsOf(targetEntry.name)) {
                    collectRelated(targetRelations, template, nestedNode, relatedEntries, relations);
                }
            }
        }
    }

    /**
     * Registers two content types, then walks from the mandatory root relationship part along
     * relationships of one fixed type, collecting every reachable part. It builds a timestamp and
     * fragments for the signer and appends the signature relationship. That relationship is added
     * after collection, so it is not among the signed relations.
     */
    private static SignedPackage createSigner(DocxTemplate template, ZipOutputStream zipStream,
            X509Certificate certificate, PrivateKey privateKey) {
        try {
            template.addContentType(decrypt(-9106, -28369), decrypt(-9191, -11752));
            template.addContentType(decrypt(-9200, 10129), decrypt(-9119, 20227));

            TemplateDocument relRoot = template.findEntry(decrypt(-9179, -29691), true);

            LinkedHashSet<TemplateDocument> relatedEntries = new LinkedHashSet<>();
            ArrayList<Tuple2<TemplateDocument, TemplateNode>> relations = new ArrayList<>();

            for (TemplateNode node : relRoot.root().elements(RELATIONSHIP_NODE)) {
                if (!decrypt(-9197, 22023).equals(node.attribute(TYPE_ATTR)))
                    continue;

                collectRelated(relRoot, template, node, relatedEntries, relations);
            }

            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            // Zone plus daylight offset of the default time zone, in minutes. For example,
            // 7,200,000 ms gives 120, so 2 hours and 0 minutes, and -19,800,000 gives -330, so 5
            // hours and 30 minutes with the sign held in offset.
            int offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
            int offsetHours = Math.abs(offset) / 60;
            int offsetMinutes = Math.abs(offset) - offsetHours * 60;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(decrypt(-9203, 18710));
            String signDate = simpleDateFormat.format(now);
            // cut the fraction of the second and append the zone offset
            signDate = signDate.substring(0, signDate.lastIndexOf('.') + 2) + (offset > 0 ? "" : "") + (offsetHours < 10 ? "" : "") + offsetHours + "" +
                    (offsetMinutes < 10 ? "" : "") + offsetMinutes;

            // The custom fragment is parsed from fixed text around the timestamp, encoded as
            // UTF-8.
            Document customXmlDoc = template.documentBuilder.parse(new ByteArrayInputStream(
                    (decrypt(-9204, 26301) + signDate + decrypt(-9187, 9106)).getBytes(StandardCharsets.UTF_8)));

            Element signatureTemplateNode = template.documentBuilder.parse(new ByteArrayInputStream(SIGNATURE_TEMPLATE)).getDocumentElement();
            // Overrides are keyed by their full PartName; Defaults are keyed by Extension with its
            // first character dropped.
            HashMap<String, String> allOverrides = mapOf(template.documentEntry,
                    OVERRIDE_NODE, PART_NAME_ATTR, 0);
            HashMap<String, String> allDefaults = mapOf(template.documentEntry,
                    DEFAULT_NODE, EXTENSION_ATTR, 1);

            PackageSigner signedPackage = new PackageSigner(zipStream, relatedEntries, relations, certificate,
                    privateKey, customXmlDoc, signatureTemplateNode, signDate,
                    allOverrides, allDefaults);

            TemplateNode signatureRel = new TemplateNode(RELATIONSHIP_NODE, "");
            signatureRel.setAttribute(TYPE_ATTR, decrypt(-9176, -31342));
            signatureRel.setAttribute(TARGET_ATTR, decrypt(-9160, -28039));
            signatureRel.setAttribute(ID_ATTR, signedPackage.relationshipId);
            relRoot.root().append(signatureRel);

            return signedPackage;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Maps each matching element's attribute, minus its first length characters, to its content
     * type. With duplicate keys the later element wins.
     */
    private static HashMap<String, String> mapOf(TemplateDocument relRoot, QualifiedName node,
            QualifiedName attribute, int length) {
        HashMap<String, String> allOverrides = new HashMap<>();

        for (TemplateNode override : relRoot.root().elements(node)) {
            allOverrides.put(override.attribute(attribute).substring(length),
                    override.attribute(CONTENT_TYPE_ATTR));
        }
        return allOverrides;
    }

    /**
     * When copyInput is false, the input is parsed directly and no bytes are kept. Otherwise it is
     * read fully into a byte array, which is returned alongside the template so createRenderer can
     * rebuild a fresh copy later, and a KeyInfo is made only when requested.
     */
    public static EncodedPart open(InputStream input, boolean copyInput, boolean createKeyInfo, boolean strict,
            DocumentFactory.CancellationToken cancellationToken,
            DocumentSettings settings, DocumentBuilderFactory documentBuilderFactory,
            TransformerFactory transformerFactory, XMLInputFactory xmlInputFactory,
            XMLOutputFactory xmlOutputFactory) {
        byte[] encrypted = null;
        KeyInfo keyInfo = null;

        DocxTemplate template;

        if (!copyInput) {
            template = new DocxTemplate(input, cancellationToken, settings,
                    documentBuilderFactory,
                    transformerFactory, xmlInputFactory, xmlOutputFactory);
        } else {
            keyInfo = createKeyInfo ? new KeyInfo() : null;
            encrypted = CharUtils.readAll(input);
            DocxTemplate encryptedTemplate = new DocxTemplate(new ByteArrayInputStream(encrypted),
                    cancellationToken, settings, documentBuilderFactory, transformerFactory,
                    xmlInputFactory,
                    xmlOutputFactory);
            template = encryptedTemplate;
        }

        // In strict mode a mandatory part must exist. A child with one fixed type makes the open
        // fail with UnsupportedOperationException.
        if (strict) {
            TemplateNode sub = template
                    .findEntry(decrypt(-9153, -20715), true).root()
                    .findChild(x -> decrypt(-9112, -14402).equals(x.attribute(TYPE_ATTR)));
            if (sub != null) {
                throw new UnsupportedOperationException(decrypt(-9173, 31950));
            }
        }
        return new EncodedPart(template, encrypted, keyInfo);
    }

    /**
     * Finds the first direct child element whose name equals the map node's local name. It returns
     * one pair per entry element, keyed by the key attribute, with the entry's text as value.
     * Pairs with empty text or an empty key are skipped.
     */
    public static Map.Entry<String, String>[] readEntries(TemplateElement initNode) {
        String mapName = MAP_NODE.name;
        TemplateElement map = null;
        if (initNode.children != null) {
            for (int i = 0; i < initNode.children.size(); i++) {
                TemplateItem child = initNode.children.get(i);
                if (child instanceof TemplateElement && mapName.equals(((TemplateElement) child).name)) {
                    map = (TemplateElement) child;
                    break;
                }
            }
        }
        if (map == null)
            return EmptyValues.entries;

        ArrayList<Map.Entry<String, String>> values = new ArrayList<>();
        for (TemplateElement entry : map.elements(ENTRY_NODE.name)) {
            String key = entry.text();
            String value = entry.attribute(KEY_ATTR.name);
            if (key != null && key.length() > 0 && value.length() > 0) {
                values.add(new AbstractMap.SimpleEntry<>(value, key));
            }
        }

        // The shared empty array is returned when nothing qualifies. toArray copies into a new
        // array whenever there is at least one pair.
        if (values.isEmpty())
            return EmptyValues.entries;

        return values.toArray(EmptyValues.entries);
    }

    /**
     * Returns a renderer. When settings are active, options and saved bytes exist, and
     * regeneration or a key header is requested, each call rebuilds a fresh package from those
     * bytes, edits it and writes it, leaving this instance untouched. Otherwise it reports through
     * settings or errorCallback and writes this instance, whose edits then persist across calls.
     */
    public final Function<Element, OutputStream> createRenderer(KeyInfo decrypter, TemplateOptions options,
            byte[] encrypted, String templateString, String outputStringId,
            Map.Entry<X509Certificate, PrivateKey> signingInfo,
            Supplier<OutputStream> streamSupply, Consumer<String> errorCallback) {
        return element -> {
            try {
                if (settings != null && settings.isActive() && options != null && encrypted != null
                        && (options.regenerate || options.includeKeyHeader)) {
                    DocxTemplate encryptedTemplate;
                    try {
                        // A fresh copy per call means each render starts from the saved bytes, not
                        // from earlier renders.
                        encryptedTemplate = new DocxTemplate(new ByteArrayInputStream(encrypted),
                                cancellationToken, settings, documentBuilderFactory,
                                transformerFactory, xmlInputFactory, xmlOutputFactory);
                    } catch (Exception e) {
                        if (e instanceof IOException)
                            throw new UncheckedIOException((IOException) e);
                        if (e instanceof RuntimeException)
                            throw (RuntimeException) e;
                        throw new RuntimeException(e);
                    }

                    String outputName;
                    // Without a given output part, a new output part and a relationship part
                    // holding a random upper-case UUID are created. They are linked with a fixed
                    // id, and the template part gets a uniquely numbered relationship to the
                    // output.
                    if (outputStringId == null) {
                        Template outputDocument = new Template(new TemplateElement(decrypt(-9105, -31472)));

                        TemplateDocument outputDocRels = encryptedTemplate.addTemplate(
                                decrypt(-9210, -16659),
                                decrypt(-9103, -17833), outputDocument);

                        Template relationshipBody;
                        try {
                            relationshipBody = new Template(new ByteArrayInputStream(
                                    (decrypt(-9170, 6341)
                                            + UUID.randomUUID().toString().toUpperCase()
                                            + decrypt(-9172, 29061)).getBytes(StandardCharsets.UTF_8)), xmlInputFactory);
                        } catch (Exception e) {
                            if (e instanceof IOException)
                                throw new UncheckedIOException((IOException) e);
                            if (e instanceof XMLStreamException)
                                throw new RuntimeException(e);
                            throw sneakyThrow(e);
                        }
                        TemplateDocument outputRelationsDocument = encryptedTemplate.addTemplate(
                                decrypt(-9094, 22489),
                                decrypt(-9186, -28770),
                                relationshipBody);
                        encryptedTemplate.addRelationship(outputDocRels.name,
                                decrypt(-9216, -16111),
                                "" + outputRelationsDocument.name, decrypt(-9194, 22903));

                        encryptedTemplate.addRelationshipTo(templateString,
                                decrypt(-9118, 3404),
                                outputDocRels);

                        outputName = outputDocRels.name;
                    } else {
                        outputName = outputStringId;
                    }

                    // The output part must exist by now, either named by outputStringId or just
                    // created.
                    TemplateDocument outputEntry = encryptedTemplate.findEntry(outputName, true);
                    TemplateNode root = outputEntry.root();
                    TemplateNode body = root.child(BODY_NODE);
                    TemplateNode headerNode = root.child(HEADER_NODE);

                    // A non-null element replaces the body, or is imported and appended when there
                    // is none. Option defaults then stay null, so only explicitly set options
                    // change. A null element removes the body and defaults both flags to false.
                    if (element != null) {
                        if (body != null) {
                            body.replaceWith(element);
                        } else {
                            root.append(root.importElement(element));
                        }
                        applyTextFlag(options, outputEntry, null);
                        applyVisibility(options, outputEntry, null);
                    } else {
                        if (body != null) {
                            body.remove();
                        }
                        applyTextFlag(options, outputEntry, Boolean.FALSE);
                        applyVisibility(options, outputEntry, Boolean.FALSE);
                    }

                    // The key header is written only when requested and a decrypter exists. If
                    // createElement returns null, or the header is not requested, any existing
                    // header is removed.
                    if (options.includeKeyHeader && decrypter != null) {
                        DocumentBuilder documentBuilder;
                        try {
                            documentBuilder = encryptedTemplate.documentBuilderFactory.newDocumentBuilder();
                        } catch (ParserConfigurationException e) {
                            throw new RuntimeException(e);
                        }
                        Element keyHeader = decrypter.createElement(documentBuilder, encryptedTemplate.transformerFactory);
                        if (keyHeader != null) {
                            if (headerNode != null) {
                                headerNode.replaceWith(keyHeader);
                            } else {
                                root.append(root.importElement(keyHeader));
                            }
                        } else if (headerNode != null) {
                            headerNode.remove();
                        }
                    } else if (headerNode != null) {
                        headerNode.remove();
                    }

                    // These options apply whether or not an element was supplied.
                    applyTextFlag(options, outputEntry);
                    applyVisibility(options, outputEntry);
                    applyDelimiters(options, outputEntry);
                    try {
                        return encryptedTemplate.write(streamSupply.get(), signingInfo);
                    } catch (Exception e) {
                        if (e instanceof IOException)
                            throw new UncheckedIOException((IOException) e);
                        if (e instanceof RuntimeException)
                            throw (RuntimeException) e;
                        throw new RuntimeException(e);
                    }
                }

                // Reached whenever the rebuild conditions above are not all met.
                if (settings != null) {
                    settings.report(errorCallback);
                } else {
                    errorCallback.accept(decrypt(-9178, -20954));
                }

                // Edits this instance in place, clearing the body and applying the flags and
                // delimiters. Unlike the rebuild path, mappings are not applied here.
                if (outputStringId != null) {
                    TemplateDocument outputEntry = findEntry(outputStringId, true);
                    TemplateNode body = outputEntry.root().child(BODY_NODE);
                    if (body != null) {
                        body.remove();
                    }
                    applyTextFlag(options, outputEntry, Boolean.FALSE);
                    applyVisibility(options, outputEntry, Boolean.FALSE);
                    applyTextFlag(options, outputEntry);
                    applyDelimiters(options, outputEntry);
                }

                try {
                    return write(streamSupply.get(), signingInfo);
                } catch (Exception e) {
                    if (e instanceof IOException)
                        throw new UncheckedIOException((IOException) e);
                    if (e instanceof RuntimeException)
                        throw (RuntimeException) e;
                    throw new RuntimeException(e);
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        };
    }

    /**
     * An explicit option beats the default, and a null result changes nothing. True ensures the
     * extra child exists; false removes it.
     */
    private static void applyTextFlag(TemplateOptions options, TemplateDocument outputEntry,
            Boolean defaultExtraFlag) {
        if (options == null)
            return;

        Boolean extraFlag = options.extraFlag != null ? options.extraFlag : defaultExtraFlag;
        if (extraFlag == null)
            return;

        TemplateNode root = outputEntry.root();
        TemplateNode extraNode = root.child(EXTRA_NODE);
        if (extraFlag && extraNode == null) {
            extraNode = new TemplateNode(EXTRA_NODE, root.prefix);
            root.append(extraNode);
        } else if (!extraFlag && extraNode != null) {
            extraNode.remove();
        }
    }

    /**
     * showEmpty true sets the flag attribute. The marker child is added only when emptyMarker is
     * TRUE and removed only when it is FALSE, so a null emptyMarker leaves it alone. False removes
     * both the attribute and the child.
     */
    private static void applyVisibility(TemplateOptions options, TemplateDocument outputEntry,
            Boolean defaultShowEmpty) {
        if (options == null)
            return;
        Boolean showEmpty = options.showEmpty != null ? options.showEmpty : defaultShowEmpty;
        if (showEmpty == null) {
            return;
        }

        TemplateNode root = outputEntry.root();
        TemplateNode flagNode = root.child(FLAG_NODE);
        if (showEmpty) {
            root.setAttribute(FLAG_VALUE_ATTR, "");
            if (flagNode == null && Boolean.TRUE.equals(options.emptyMarker)) {
                flagNode = new TemplateNode(FLAG_NODE, root.prefix);
                root.append(flagNode);
            } else if (flagNode != null && Boolean.FALSE.equals(options.emptyMarker)) {
                flagNode.remove();
            }
        } else {
            Attribute fv = root.attributeNode(FLAG_VALUE_ATTR);
            if (fv != null) {
                root.removeAttribute(fv.name);
            }
            if (flagNode != null) {
                flagNode.remove();
            }
        }
    }

    /**
     * Inverse sense: a false firstFlag sets the attribute and true removes it. Null leaves the
     * root unchanged.
     */
    private static void applyTextFlag(TemplateOptions options, TemplateDocument outputEntry) {
        if (options == null || options.firstFlag == null)
            return;

        TemplateNode root = outputEntry.root();
        if (!options.firstFlag) {
            root.setAttribute(FIRST_FLAG_ATTR, "");
        } else {
            root.removeAttribute(FIRST_FLAG_ATTR);
        }
    }

    /**
     * Merges mappings into the map child, creating that child if needed. Existing keys get new
     * text, and new keys are appended. Entries whose key is not in mappings are never removed.
     */
    private static void applyVisibility(TemplateOptions options, TemplateDocument outputEntry) {
        if (options == null || options.mappings.isEmpty())
            return;

        TemplateNode root = outputEntry.root();
        TemplateNode map = root.child(MAP_NODE);
        if (map == null) {
            map = new TemplateNode(MAP_NODE, root.prefix);
            root.append(map);
        }

        // This local shadows the entries field. Nodes appended below are not added to it, which is
        // harmless because map keys are unique.
        ArrayList<TemplateNode> entries = map.children();

        for (Map.Entry<String, String> entry : options.mappings.entrySet()) {
            TemplateNode currentNode = Utils.find(entries, c -> entry.getKey().equals(c.getAttributeValue(KEY_ATTR)));
            if (currentNode != null) {
                currentNode.setText(entry.getValue());
            } else {
                currentNode = new TemplateNode(ENTRY_NODE, root.prefix);
                currentNode.setAttribute(KEY_ATTR, entry.getKey());
                currentNode.setText(entry.getValue());
                map.append(currentNode);
            }
        }
    }

    /**
     * An opening delimiter of '.' and a closing delimiter of 0 both mean the attribute is removed.
     * Any other character is written as a one-character string, so '[' is stored as [.
     */
    private static void applyDelimiters(TemplateOptions options, TemplateDocument outputEntry) {
        if (options == null)
            return;

        TemplateNode root = outputEntry.root();
        if (options.openDelimiter != '.') {
            root.setAttribute(OPEN_DELIM_ATTR, Character.toString(options.openDelimiter));
        } else {
            root.removeAttribute(OPEN_DELIM_ATTR);
        }
        if (options.closeDelimiter != 0) {
            root.setAttribute(CLOSE_DELIM_ATTR, Character.toString(options.closeDelimiter));
        } else {
            root.removeAttribute(CLOSE_DELIM_ATTR);
        }
        applyPattern(DocumentFactoryBuilder.TagPattern.BRACKETS, options, root, BRACKETS_PATTERN);
        applyPattern(DocumentFactoryBuilder.TagPattern.BRACES, options, root, BRACES_PATTERN);
        applyPattern(DocumentFactoryBuilder.TagPattern.CHEVRONS, options, root, CHEVRONS_PATTERN);
    }

    /**
     * A pattern that is absent or equal to one fixed value removes the attribute; any other value
     * is written.
     */
    private static void applyPattern(DocumentFactoryBuilder.TagPattern pattern, TemplateOptions options, TemplateNode root,
            QualifiedName attr) {
        String value = options.patterns.get(pattern);
        if (value != null && !value.equals(decrypt(-9104, -16443))) {
            root.setAttribute(attr, value);
        } else {
            root.removeAttribute(attr);
        }
    }

    /**
     * Trims each line and joins the lines with no separator, so " a\n b \r\n" becomes "ab". trim
     * also drops the carriage returns.
     */
    static String joinTrimmedLines(String text) {
        StringBuilder builder = new StringBuilder();
        String[] lines = CharUtils.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            builder.append(lines[i].trim());
        }
        return builder.toString();
    }

    /**
     * Packed entries filled by the static initializer and indexed by the slot that decrypt derives
     * from its first argument.
     */
    private static final String[] encoded;

    /**
     * Same indices as encoded, holding each entry once it has been decoded.
     */
    private static final String[] decoded;

    // decodes an entry of the string table on first use and caches it
    private static String decrypt(int idx, int hash) {

        // The slot is the first argument XORed with a fixed mask and cut to 16 bits.
        int idp = (idx ^ 0xffffdc34) & 0xffff;

        // A cached value is returned without recomputing, so the second argument matters only on
        // first use of a slot.
        if (decoded[idp] != null)
            return decoded[idp];

        int key;

        char[] buf = encoded[idp].toCharArray();

        // The low byte of the entry's first character selects a per-entry key from the fixed
        // table.
        switch (buf[0] & 0xFF) {
            case 0: key = 162; break;
            case 1: key = 118; break;
            case 2: key = 96; break;
            case 3: key = 154; break;
            case 4: key = 125; break;
            case 5: key = 124; break;
            case 6: key = 242; break;
            case 7: key = 51; break;
            case 8: key = 187; break;
            case 9: key = 40; break;
            case 10: key = 95; break;
            case 11: key = 171; break;
            case 12: key = 28; break;
            case 13: key = 110; break;
            case 14: key = 235; break;
            case 15: key = 8; break;
            case 16: key = 79; break;
            case 17: key = 33; break;
            case 18: key = 135; break;
            case 19: key = 126; break;
            case 20: key = 11; break;
            case 21: key = 195; break;
            case 22: key = 188; break;
            case 23: key = 210; break;
            case 24: key = 37; break;
            case 25: key = 192; break;
            case 26: key = 17; break;
            case 27: key = 14; break;
            case 28: key = 71; break;
            case 29: key = 77; break;
            case 30: key = 253; break;
            case 31: key = 59; break;
            case 32: key = 108; break;
            case 33: key = 80; break;
            case 34: key = 239; break;
            case 35: key = 81; break;
            case 36: key = 170; break;
            case 37: key = 202; break;
            case 38: key = 67; break;
            case 39: key = 232; break;
            case 40: key = 121; break;
            case 41: key = 31; break;
            case 42: key = 143; break;
            case 43: key = 122; break;
            case 44: key = 55; break;
            case 45: key = 254; break;
            case 46: key = 84; break;
            case 47: key = 209; break;
            case 48: key = 203; break;
            case 49: key = 204; break;
            case 50: key = 45; break;
            case 51: key = 217; break;
            case 52: key = 109; break;
            case 53: key = 163; break;
            case 54: key = 99; break;
            case 55: key = 166; break;
            case 56: key = 240; break;
            case 57: key = 16; break;
            case 58: key = 26; break;
            case 59: key = 15; break;
            case 60: key = 136; break;
            case 61: key = 245; break;
            case 62: key = 133; break;
            case 63: key = 196; break;
            case 64: key = 156; break;
            case 65: key = 1; break;
            case 66: key = 35; break;
            case 67: key = 211; break;
            case 68: key = 193; break;
            case 69: key = 250; break;
            case 70: key = 22; break;
            case 71: key = 197; break;
            case 72: key = 155; break;
            case 73: key = 48; break;
            case 74: key = 88; break;
            case 75: key = 238; break;
            case 76: key = 231; break;
            case 77: key = 140; break;
            case 78: key = 236; break;
            case 79: key = 128; break;
            case 80: key = 32; break;
            case 81: key = 244; break;
            case 82: key = 224; break;
            case 83: key = 27; break;
            case 84: key = 138; break;
            case 85: key = 3; break;
            case 86: key = 181; break;
            case 87: key = 228; break;
            case 88: key = 69; break;
            case 89: key = 201; break;
            case 90: key = 63; break;
            case 91: key = 252; break;
            case 92: key = 176; break;
            case 93: key = 72; break;
            case 94: key = 87; break;
            case 95: key = 177; break;
            case 96: key = 160; break;
            case 97: key = 61; break;
            case 98: key = 82; break;
            case 99: key = 225; break;
            case 100: key = 117; break;
            case 101: key = 60; break;
            case 102: key = 123; break;
            case 103: key = 146; break;
            case 104: key = 219; break;
            case 105: key = 215; break;
            case 106: key = 144; break;
            case 107: key = 4; break;
            case 108: key = 105; break;
            case 109: key = 30; break;
            case 110: key = 49; break;
            case 111: key = 85; break;
            case 112: key = 70; break;
            case 113: key = 129; break;
            case 114: key = 13; break;
            case 115: key = 36; break;
            case 116: key = 139; break;
            case 117: key = 151; break;
            case 118: key = 222; break;
            case 119: key = 199; break;
            case 120: key = 206; break;
            case 121: key = 148; break;
            case 122: key = 248; break;
            case 123: key = 182; break;
            case 124: key = 39; break;
            case 125: key = 186; break;
            case 126: key = 216; break;
            case 127: key = 173; break;
            case 128: key = 19; break;
            case 129: key = 159; break;
            case 130: key = 221; break;
            case 131: key = 42; break;
            case 132: key = 5; break;
            case 133: key = 183; break;
            case 134: key = 227; break;
            case 135: key = 56; break;
            case 136: key = 38; break;
            case 137: key = 21; break;
            case 138: key = 112; break;
            case 139: key = 243; break;
            case 140: key = 44; break;
            case 141: key = 20; break;
            case 142: key = 75; break;
            case 143: key = 131; break;
            case 144: key = 62; break;
            case 145: key = 127; break;
            case 146: key = 65; break;
            case 147: key = 132; break;
            case 148: key = 194; break;
            case 149: key = 174; break;
            case 150: key = 25; break;
            case 151: key = 180; break;
            case 152: key = 53; break;
            case 153: key = 68; break;
            case 154: key = 102; break;
            case 155: key = 255; break;
            case 156: key = 93; break;
            case 157: key = 64; break;
            case 158: key = 101; break;
            case 159: key = 137; break;
            case 160: key = 107; break;
            case 161: key = 2; break;
            case 162: key = 175; break;
            case 163: key = 158; break;
            case 164: key = 52; break;
            case 165: key = 76; break;
            case 166: key = 58; break;
            case 167: key = 29; break;
            case 168: key = 98; break;
            case 169: key = 10; break;
            case 170: key = 130; break;
            case 171: key = 251; break;
            case 172: key = 233; break;
            case 173: key = 152; break;
            case 174: key = 92; break;
            case 175: key = 73; break;
            case 176: key = 208; break;
            case 177: key = 191; break;
            case 178: key = 74; break;
            case 179: key = 169; break;
            case 180: key = 161; break;
            case 181: key = 223; break;
            case 182: key = 97; break;
            case 183: key = 115; break;
            case 184: key = 103; break;
            case 185: key = 212; break;
            case 186: key = 0; break;
            case 187: key = 41; break;
            case 188: key = 145; break;
            case 189: key = 179; break;
            case 190: key = 89; break;
            case 191: key = 104; break;
            case 192: key = 120; break;
            case 193: key = 142; break;
            case 194: key = 113; break;
            case 195: key = 83; break;
            case 196: key = 78; break;
            case 197: key = 213; break;
            case 198: key = 147; break;
            case 199: key = 207; break;
            case 200: key = 153; break;
            case 201: key = 47; break;
            case 202: key = 111; break;
            case 203: key = 100; break;
            case 204: key = 6; break;
            case 205: key = 164; break;
            case 206: key = 205; break;
            case 207: key = 7; break;
            case 208: key = 119; break;
            case 209: key = 167; break;
            case 210: key = 66; break;
            case 211: key = 198; break;
            case 212: key = 185; break;
            case 213: key = 50; break;
            case 214: key = 246; break;
            case 215: key = 9; break;
            case 216: key = 90; break;
            case 217: key = 190; break;
            case 218: key = 220; break;
            case 219: key = 249; break;
            case 220: key = 91; break;
            case 221: key = 229; break;
            case 222: key = 34; break;
            case 223: key = 226; break;
            case 224: key = 230; break;
            case 225: key = 12; break;
            case 226: key = 168; break;
            case 227: key = 46; break;
            case 228: key = 43; break;
            case 229: key = 114; break;
            case 230: key = 106; break;
            case 231: key = 218; break;
            case 232: key = 18; break;
            case 233: key = 141; break;
            case 234: key = 150; break;
            case 235: key = 214; break;
            case 236: key = 200; break;
            case 237: key = 165; break;
            case 238: key = 86; break;
            case 239: key = 24; break;
            case 240: key = 134; break;
            case 241: key = 237; break;
            case 242: key = 178; break;
            case 243: key = 149; break;
            case 244: key = 241; break;
            case 245: key = 57; break;
            case 246: key = 247; break;
            case 247: key = 189; break;
            case 248: key = 94; break;
            case 249: key = 172; break;
            case 250: key = 184; break;
            case 251: key = 116; break;
            case 252: key = 54; break;
            case 253: key = 23; break;
            case 254: key = 234; break;
            default: key = 157; break;
        }

        // Low and high bytes of the second argument, each minus the key and wrapped into 0 to 255,
        // seed two rolling keys. For example, a low byte of 10 with key 20 gives -10, which
        // becomes 246.
        int l = (hash & 0xFF) - key;
        if (l < 0)
            l += 256;

        int h = ((hash & 0xFFFF) >>> 8) - key;
        if (h < 0)
            h += 256;

        // Even positions use one rolling key and odd positions the other. After each character its
        // key is rotated right by 3 within 8 bits and XORed with the decoded character.
        for (int j = 0; j < buf.length; j++) {
            if (j % 2 == 0) {
                buf[j] = (char) (buf[j] ^ l);
                l = ((l >>> 3 | l << 5) ^ buf[j]) & 0xFF;
            } else {
                buf[j] = (char) (buf[j] ^ h);
                h = ((h >>> 3 | h << 5) ^ buf[j]) & 0xFF;
            }
        }

        // Interned, so equal strings from different slots share one instance.
        String str = new String(buf).intern();

        decoded[idp] = str;

        return str;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable propagates unchanged. The method
        // never returns; callers write throw sneakyThrow(e) only to satisfy the compiler.
        throw (T) thrown;
    }

    static {
        // the string table is stored as two packed blocks of length-prefixed chunks
        String[] table = new String[98];
        // The table has room for 98 entries, so the two blocks together must yield no more chunks
        // than that.
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk's length is fixed. Each later chunk is preceded by one character holding
        // its length, which the loop reads and then skips with pos++.
        int chunkLength = 3;
        int pos = -1;
        boolean lastBlock = false;

        while (true) {
            pos++;
            char[] chunk = data.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                // Each character is XORed with a mask chosen by its position in the chunk, cycling
                // through seven values.
                switch (k % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 82;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                chunk[k] = (char) (chunk[k] ^ mask);
                k++;
            } while (k < chunk.length);
            table[count++] = new String(chunk).intern();

            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // After the first block ends, the loop switches once to the second block with a
            // starting chunk length of 2, then stops at its end.
            if (lastBlock)
                break;
            lastBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = 2;
            pos = -1;
        }

        // decrypt reads these arrays, so they must be assigned before any constant below is built.
        encoded = table;
        decoded = new String[98];

        RELATIONSHIP_NODE = QualifiedName.of(decrypt(-9117, 14692), decrypt(-9156, 27665));
        TYPE_ATTR = QualifiedName.of(decrypt(-9212, -5071));
        TARGET_ATTR = QualifiedName.of(decrypt(-9097, -2268));
        ID_ATTR = QualifiedName.of(decrypt(-9132, -13255));
        TARGET_MODE_ATTR = QualifiedName.of(decrypt(-9174, -3571));
        OVERRIDE_NODE = QualifiedName.of(decrypt(-9167, -20291), decrypt(-9107, 21681));
        DEFAULT_NODE = QualifiedName.of(decrypt(-9169, 18924), decrypt(-9157, 10239));
        PART_NAME_ATTR = QualifiedName.of(decrypt(-9159, 15442));
        CONTENT_TYPE_ATTR = QualifiedName.of(decrypt(-9099, 15858));
        EXTENSION_ATTR = QualifiedName.of(decrypt(-9190, -25407));
        EMPTY_NODES = new ArrayList<>(0);
        EMPTY_BYTES = new byte[0];
        BODY_NODE = QualifiedName.of(decrypt(-9182, 25710));
        HEADER_NODE = QualifiedName.of(decrypt(-9100, -30332));
        EXTRA_NODE = QualifiedName.of(decrypt(-9196, 10400));
        MAP_NODE = QualifiedName.of(decrypt(-9180, -30506));
        KEY_ATTR = QualifiedName.of(decrypt(-9155, -6098));
        ENTRY_NODE = QualifiedName.of(decrypt(-9161, -29121));
        FLAG_NODE = QualifiedName.of(decrypt(-9206, -5228));
        FLAG_VALUE_ATTR = QualifiedName.of(decrypt(-9205, 15609));
        FIRST_FLAG_ATTR = QualifiedName.of(decrypt(-9207, -16819));
        OPEN_DELIM_ATTR = QualifiedName.of(decrypt(-9171, 3040));
        CLOSE_DELIM_ATTR = QualifiedName.of(decrypt(-9177, 16905));
        BRACKETS_PATTERN = QualifiedName.of(decrypt(-9168, -8057));
        BRACES_PATTERN = QualifiedName.of(decrypt(-9158, -18667));
        CHEVRONS_PATTERN = QualifiedName.of(decrypt(-9175, 22271));
        // The signature fragment is kept as UTF-8 bytes and parsed anew by every createSigner
        // call.
        SIGNATURE_TEMPLATE = decrypt(-9208, -8218).getBytes(StandardCharsets.UTF_8);
    }
}
