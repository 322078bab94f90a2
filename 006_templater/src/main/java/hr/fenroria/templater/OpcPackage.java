/*
 * Loads an Open Packaging Conventions zip into memory, lets callers find, add, copy and remove its
 * parts, and writes it back out as a zip, optionally with an XML digital signature. The
 * constructor reads every entry: .rels, .xml and .vml entries are parsed as XML, and the rest are
 * kept as raw bytes with their compression method. Adding or removing parts keeps three structures
 * in step: the shared parts list, the Override and Default entries of [Content_Types].xml, and the
 * per-part _rels files. writeTo pushes every part through one reusable buffer. When a key pair is
 * given, a SignatureWriter digests each written part and then emits the signature parts after the
 * last one. writerFor builds the final output step, which also stores editor settings in a custom
 * XML part.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import scala.Tuple2;

/**
 * One instance holds all mutable state for one package. The fields are changed without locking,
 * and contentBuffer is reused by every write, so calls on the same instance must not overlap.
 */
final class OpcPackage {
    public final DocumentFactory.CancellationToken cancellationToken;
    public final LicenseStatus licenseChecker;
    public final DocumentBuilderFactory documentBuilderFactory;
    public final TransformerFactory transformerFactory;
    public final XMLInputFactory xmlInputFactory;
    public final XMLOutputFactory xmlOutputFactory;
    /**
     * Scratch buffer that is reset at the start of each use by writeTo, toBytes, copyPart and
     * SignatureWriter.finish. Bytes taken from getBuffer are valid only up to size() and only
     * until the next reset.
     */
    public final DocumentEntry.ReusableOutputBuffer contentBuffer = new DocumentEntry.ReusableOutputBuffer();
    public final DocumentBuilder documentBuilder;
    /**
     * Kept in insertion order: zip order for entries read from the input, then parts added later.
     * writeTo emits entries in exactly this order.
     */
    public final ArrayList<DocumentEntry> parts = new ArrayList<>();
    /**
     * Upper-cased copy of every path in parts, used by uniquePartName to avoid names that differ
     * only by case. addPart and removePart update it together with parts.
     */
    private final HashSet<String> partNamesUpper = new HashSet<>();
    /**
     * Caches the relationship ids already used, per source part path. nextRelationshipId fills it
     * on first use, while addRelationship only adds to an entry that already exists.
     */
    private final HashMap<String, HashSet<String>> relIdsByPart = new HashMap<>();

    /**
     * The [Content_Types].xml part, found by its exact path at the package root. The constructor
     * fails when it is absent, so every later method can rely on it being set.
     */
    private final DocumentEntry contentTypesPart;
    private static final InternedKey relationshipName = InternedKey.of("Relationship", "http://schemas.openxmlformats.org/package/2006/relationships");
    public static final InternedKey typeAttribute = InternedKey.of("Type");
    public static final InternedKey targetAttribute = InternedKey.of("Target");
    public static final InternedKey idAttribute = InternedKey.of("Id");
    public static final InternedKey targetModeAttribute = InternedKey.of("TargetMode");
    private static final InternedKey defaultName = InternedKey.of("Default", "http://schemas.openxmlformats.org/package/2006/content-types");
    private static final InternedKey overrideName = InternedKey.of("Override", "http://schemas.openxmlformats.org/package/2006/content-types");
    private static final InternedKey extensionAttribute = InternedKey.of("Extension");
    private static final InternedKey contentTypeAttribute = InternedKey.of("ContentType");
    private static final InternedKey partNameAttribute = InternedKey.of("PartName");
    /**
     * Lazily built list mirroring the Override elements of contentTypesPart. addOverride and
     * removePart edit the list and the XML tree together.
     */
    private ArrayList<ContentTypeOverride> overrides;

    public OpcPackage(InputStream stream, DocumentFactory.CancellationToken cancellationToken, LicenseStatus licenseChecker, DocumentBuilderFactory documentBuilderFactory, TransformerFactory transformerFactory, XMLInputFactory xmlInputFactory, XMLOutputFactory xmlOutputFactory) {
        try {
            this.cancellationToken = cancellationToken;
            this.licenseChecker = licenseChecker;
            this.documentBuilderFactory = documentBuilderFactory;
            this.transformerFactory = transformerFactory;
            this.xmlInputFactory = xmlInputFactory;
            this.xmlOutputFactory = xmlOutputFactory;
            this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
            ZipInputStream zipStream = new ZipInputStream(stream);
            // Entries are read sequentially from the stream. Each entry must be fully consumed
            // with readAllBytes before getNextEntry moves on.
            for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
                // Directory entries carry no content and never become parts.
                if (entry.isDirectory()) continue;
                byte[] bytes = zipStream.readAllBytes();
                // Lower-casing is used only for the extension test below; the stored path keeps
                // the original case from entry.toString().
                final String name = entry.getName().toLowerCase(Locale.ROOT);
                if (name.endsWith(".rels") || name.endsWith(".xml") || name.endsWith(".vml")) {
                    // XML parts keep both the parsed document and the original bytes, so a part
                    // that is never touched can be written back from its bytes.
                    this.addPart(DocumentEntry.fromArchive(new XmlDocument(new ByteArrayInputStream(bytes), xmlInputFactory), entry.toString(), bytes));
                } else {
                    // Non-XML parts keep the original compression method, which writeTo reuses for
                    // the output entry.
                    this.addPart(DocumentEntry.fromBytes(entry.toString(), entry.getMethod(), bytes));
                }
            }
            // The match is exact and case-sensitive, and the path has no leading slash, as zip
            // entry names do.
            this.contentTypesPart = this.findPart(p -> "[Content_Types].xml".equals(p.path));
            if (this.contentTypesPart == null) {
                throw new FileNotFoundException("Zip doesn't have [Content_Types].xml");
            }
        } catch (Throwable ex) {
            // Checked exceptions such as IOException propagate unchanged through rethrow, even
            // though the constructor declares none.
            throw rethrow(ex);
        }
    }

    /**
     * Registers a part in both parts and partNamesUpper. A duplicate path is not rejected here;
     * callers use uniquePartName first when they need a fresh name.
     */
    private DocumentEntry addPart(DocumentEntry part) {
        this.parts.add(part);
        this.partNamesUpper.add(part.path.toUpperCase(Locale.ROOT));
        return part;
    }

    /**
     * Parses XML bytes into an XmlDocument. An IOException is wrapped in UncheckedIOException, an
     * XMLStreamException in RuntimeException, and anything else is rethrown as is.
     */
    public final XmlDocument toXmlDocument(byte[] bytes) {
        try {
            return new XmlDocument(new ByteArrayInputStream(bytes), xmlInputFactory);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw new UncheckedIOException((IOException) e);
            }
            if (e instanceof XMLStreamException) {
                throw new RuntimeException(e);
            }
            throw rethrow(e);
        }
    }

    public final DocumentEntry findPart(Predicate<DocumentEntry> predicate) {
        DocumentEntry result;
        {
            // Returns the first part in list order that matches; callers treat a null result as
            // not found.
            result = XmlUtils.findFirst(this.parts, predicate);
        }
        return result;
    }

    /**
     * Finds a part by its exact, case-sensitive path, written without a leading slash. When
     * mandatory is true a miss throws IllegalArgumentException; otherwise it returns null.
     */
    public final DocumentEntry getPart(String name, boolean mandatory) {
        DocumentEntry result;
        {
            for (DocumentEntry each : this.parts) {
                DocumentEntry p = each;
                if (p.path.equals(name)) {
                    result = p;
                    return result;
                }
            }
            if (mandatory) throw new IllegalArgumentException("Unable to find " + String.valueOf(name));
            result = null;
        }
        return result;
    }

    private ArrayList<ContentTypeOverride> getOverrides() {
        ArrayList<ContentTypeOverride> result;
        {
            // The Override elements are read from the content types tree only once. Later edits
            // must go through addOverride and removePart so the cache stays consistent with the
            // tree.
            if (this.overrides == null) {
                this.overrides = new ArrayList<>();
                for (XmlElement each : this.contentTypesPart.getTree().getChildrenNamed(overrideName)) {
                    XmlElement el = each;
                    this.overrides.add(new ContentTypeOverride(el));
                }
            }
            result = this.overrides;
        }
        return result;
    }

    /**
     * Returns the parts named by Override entries whose ContentType is in the given set. Overrides
     * with an empty PartName are skipped. The result keeps the order of parts, not the order of
     * the overrides.
     */
    public final ArrayList<DocumentEntry> findPartsFor(Set<String> contentTypes) {
        ArrayList<DocumentEntry> result;
        {
            HashSet<String> names = new HashSet<>();
            for (ContentTypeOverride each : this.getOverrides()) {
                ContentTypeOverride co = each;
                // getRelativeName drops the leading slash so the name can be compared with part
                // paths, e.g. "/word/document.xml" becomes "word/document.xml".
                if (contentTypes.contains(co.contentType) && !co.partName.isEmpty()) names.add(co.getRelativeName());
            }
            result = XmlUtils.filterList(this.parts, p -> names.contains(p.path));
        }
        return result;
    }

    public final ArrayList<DocumentEntry> findPartsFor(String contentType) {
        ArrayList<DocumentEntry> result;
        {
            result = this.findPartsFor(Collections.singleton(contentType));
        }
        return result;
    }

    public final ArrayList<DocumentEntry> getCustomXmlParts() {
        ArrayList<DocumentEntry> result;
        {
            // Selects the .xml files directly under customXml/ or its subfolders, but excludes
            // anything under customXml/_rels/.
            result = XmlUtils.filterList(this.parts, p -> {
                boolean matches = false;
                matches = p.path.startsWith("customXml/");
                if (!(matches)) return false;
                matches = !p.path.startsWith("customXml/_rels/");
                if (!(matches)) return false;
                return p.path.endsWith(".xml");
            });
        }
        return result;
    }

    /**
     * Looks for the first custom XML item whose customXmlProps relationship leads to a properties
     * part whose root has a ds:itemID attribute. It returns that item's path and the aliases read
     * from its root. When nothing matches it returns a null path with the empty alias array.
     */
    public final Map.Entry<String, Map.Entry<String, String>[]> getCustomXmlItem() {
        Map.Entry<String, Map.Entry<String, String>[]> result;
        {
            Map.Entry<String, String>[] defaultVal = TagParser.EMPTY_ENTRIES;
            for (DocumentEntry each : this.parts) {
                var part = each;
                if (part.path.startsWith("customXml/") && !part.path.startsWith("customXml/_rels/") && part.path.endsWith(".xml")) {
                    for (XmlElement relEl : this.getRelationships(part.path)) {
                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps".equals(relEl.getAttributeValue(typeAttribute))) {
                            // The relationship target is resolved against the item's own path. An
                            // item whose properties part cannot be found is skipped rather than
                            // treated as an error.
                            DocumentEntry customXmlProp = getPart(XmlUtils.resolveRelativePath(part.path, relEl.getAttributeValue(targetAttribute)), false);
                            if (customXmlProp == null) continue;

                            final TemplateElement root = customXmlProp.requireArchive().rootElement;
                            // The attribute name is compared as a literal qualified name, so only
                            // an itemID written with the ds prefix is recognised.
                            final String name = "ds:itemID";
                            boolean hasItemId;
                            {
                                hasItemId = false;
                                if (root.attributes != null) {
                                    for (var attr : root.attributes) {
                                        if (name.equals(attr.first)) {
                                            hasItemId = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The item itself must be a parsed XML part, because its root element
                            // is where the aliases are read from.
                            if (hasItemId && part.hasArchive()) {
                                return new AbstractMap.SimpleEntry<>(part.path, getAliases(part.requireArchive().rootElement));
                            }

                        }
                    }
                }
            }

            result = new AbstractMap.SimpleEntry<>(null, defaultVal);
        }
        return result;
    }

    /**
     * partName must carry the leading slash, exactly as written in [Content_Types].xml. A miss
     * throws instead of returning null.
     */
    public final ContentTypeOverride getOverride(String partName) {
        ArrayList<ContentTypeOverride> overrides = getOverrides();
        ContentTypeOverride result = XmlUtils.findFirst(overrides, o -> o.partName.equals(partName));
        if (result == null) {
            throw new IllegalArgumentException("Unable to find content: " + String.valueOf(partName));
        }
        return result;
    }

    /**
     * Chooses the main document by content type. The primary type is tried first, then the
     * alternative, and finally defaultDocumentName. An override with an empty PartName also falls
     * back to the default name. If no part has the chosen path, the method throws.
     */
    public final DocumentEntry getMainDocument(String primaryOfficeType, String alternativeOfficeType, String defaultDocumentName) {
        DocumentEntry result;
        {
            ArrayList<ContentTypeOverride> overrides = this.getOverrides();
            String mainPath = defaultDocumentName;
            ContentTypeOverride ovr = XmlUtils.findFirst(overrides, o -> o.contentType.equals(primaryOfficeType));
            if (ovr != null) {
                // With an override PartName of "/word/document.xml", mainPath becomes
                // "word/document.xml" and is then matched against part paths.
                mainPath = ovr.partName.isEmpty() ? defaultDocumentName : ovr.getRelativeName();
            } else {
                ovr = XmlUtils.findFirst(this.getOverrides(), o -> o.contentType.equals(alternativeOfficeType));
                if (ovr != null) {
                    mainPath = ovr.partName.isEmpty() ? defaultDocumentName : ovr.getRelativeName();
                }
            }
            final String mainPathRef = mainPath;
            final DocumentEntry main = XmlUtils.findFirst(this.parts, p -> p.path.equals(mainPathRef));
            if (main == null) {
                throw new IllegalArgumentException("Unable to find main document (eg: " + String.valueOf(mainPath) + ")");
            }
            result = main;
        }
        return result;
    }

    /**
     * Writes the whole package as a zip and returns the ZipOutputStream. The stream is finished
     * but not closed, so closing the underlying stream remains the caller's job. A package with no
     * parts writes nothing and returns the original stream.
     */
    public final OutputStream writeTo(OutputStream outputStream, Map.Entry<X509Certificate, PrivateKey> keyPair) {
        try {
            if (parts.isEmpty()) {
                return outputStream;
            }
            ZipOutputStream zipOut = new ZipOutputStream(outputStream);
            // The transformer is only used by the signature step to serialize the signature
            // document.
            Transformer transformer = transformerFactory.newTransformer();
            SignatureListener signaturePart = null;
            if (keyPair != null) {
                // Signing is set up before the loop because beginSignature adds Default entries to
                // [Content_Types].xml and a relationship to _rels/.rels. Both parts are written
                // later in the loop, so those additions are included in their output and digests.
                signaturePart = beginSignature(this, zipOut, keyPair.getKey(), keyPair.getValue());
            }
            CRC32 crc32 = new CRC32();
            for (DocumentEntry part : parts) {
                ZipEntry zEntry = new ZipEntry(part.path);
                zEntry.setMethod(part.kind);
                // Cancellation is checked once per part, so a cancelled write stops between
                // entries.
                cancellationToken.throwIfCancellationRequested();
                contentBuffer.reset();
                if (signaturePart == null) {
                    // A value of -1 means the size and CRC of this entry are not known yet.
                    int diff = -1;
                    {
                        // A stored part that was never parsed or re-encoded can be written from
                        // its original bytes. The STORED method requires size and CRC to be set
                        // before putNextEntry, and for such a part they can be computed from
                        // part.content directly.
                        if (!part.treeRequested && part.tree == null && part.encoder == null && part.kind == ZipEntry.STORED) {
                            crc32.reset();
                            crc32.update(part.content);
                            zEntry.setCrc(crc32.getValue());
                            zEntry.setSize(part.content.length);
                            diff = part.content.length;
                        }
                    }
                    // A stored part that may have changed is first rendered into the buffer, so
                    // its size and CRC are known before the entry header is written.
                    if (part.kind == ZipEntry.STORED && diff == -1) {
                        part.writeTo(contentBuffer, contentBuffer, xmlOutputFactory, cancellationToken);
                        zEntry.setSize(contentBuffer.size());
                        crc32.reset();
                        crc32.update(contentBuffer.getBuffer(), 0, contentBuffer.size());
                        zEntry.setCrc(crc32.getValue());
                        zipOut.putNextEntry(zEntry);
                        zipOut.write(contentBuffer.getBuffer(), 0, contentBuffer.size());
                    } else {
                        // This branch covers deflated parts and the untouched stored parts
                        // prepared above. ZipOutputStream computes size and CRC for deflated data
                        // itself, so content can be streamed straight into the entry.
                        zipOut.putNextEntry(zEntry);
                        part.writeTo(zipOut, contentBuffer, xmlOutputFactory, cancellationToken);
                    }
                } else {
                    // While signing, every part is rendered into the buffer first. That way the
                    // exact bytes written to the zip are also the bytes that get digested.
                    part.writeTo(contentBuffer, contentBuffer, xmlOutputFactory, cancellationToken);
                    zEntry.setSize(contentBuffer.size());
                    if (part.kind == ZipEntry.STORED) {
                        crc32.reset();
                        crc32.update(contentBuffer.getBuffer(), 0, contentBuffer.size());
                        zEntry.setCrc(crc32.getValue());
                    }
                    zipOut.putNextEntry(zEntry);
                    zipOut.write(contentBuffer.getBuffer(), 0, contentBuffer.size());
                    // The listener is called after the write, while the buffer still holds this
                    // part; the next iteration resets it.
                    signaturePart.onPartWritten(part, contentBuffer.getBuffer(), contentBuffer.size());
                }
                zipOut.closeEntry();
            }
            if (signaturePart != null) {
                // The signature entries are written after all regular parts, because they need the
                // digests collected during the loop.
                signaturePart.finish(transformer, contentBuffer);
            }
            // finish writes the zip central directory without closing the target stream.
            zipOut.finish();
            return zipOut;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Adds a Default content type for an extension unless one already exists; the check ignores
     * case. A new element goes just before the last existing Default, or first in the root when
     * there are none, so Defaults stay grouped at the front.
     */
    public final void addDefault(String extension, String contentType) {
        XmlElement contentEl = contentTypesPart.getTree();
        ArrayList<XmlElement> children = contentEl.getChildrenNamed(defaultName);
        boolean missing = !XmlUtils.anyMatch(
                children,
                d -> extension.equalsIgnoreCase(d.getAttributeValue(extensionAttribute))
        );

        if (missing) {
            final XmlElement newDefaultEl = new XmlElement(defaultName, contentEl.prefix);
            newDefaultEl.setAttribute(extensionAttribute, extension);
            newDefaultEl.setAttribute(contentTypeAttribute, contentType);
            if (children.isEmpty()) {
                contentEl.prependChild(newDefaultEl);
            } else {
                children.get(children.size() - 1).insertBefore(newDefaultEl);
            }
        }
    }

    /**
     * Appends an Override element to the content types tree and records it in the override list.
     */
    private void addOverride(String partName, String contentType) {
        // The list is loaded before the element joins the tree, so a first load cannot list it
        // twice.
        final ArrayList<ContentTypeOverride> overrides = getOverrides();
        final XmlElement newOverrideEl = new XmlElement(overrideName, contentTypesPart.getArchiveName());
        newOverrideEl.setAttribute(contentTypeAttribute, contentType);
        newOverrideEl.setAttribute(partNameAttribute, partName);
        this.contentTypesPart.getTree().addChild(newOverrideEl);
        overrides.add(new ContentTypeOverride(newOverrideEl));
    }

    /**
     * Returns the relationships part of forPath, or null when that part has no _rels file.
     */
    public final DocumentEntry getRelsPart(String forPath) {
        String relsPath = relsPathFor(forPath);
        return XmlUtils.findFirst(parts, p -> p.path.equals(relsPath));
    }

    /**
     * Returns the existing relationships part for forPath, or creates an empty Relationships
     * document at the matching _rels path. The new part starts with no bytes, so it is always
     * rendered from its tree when written.
     */
    public final DocumentEntry getOrCreateRelsPart(String forPath) {
        DocumentEntry result;
        {
            DocumentEntry rels = getRelsPart(forPath);
            if (rels != null) {
                result = rels;
                return result;
            }

            String path = relsPathFor(forPath);
            TemplateElement name = new TemplateElement("Relationships");
            DocumentEntry createdRels = addPart(DocumentEntry.fromArchive(new XmlDocument(name), path, noBytes));
            // Sets the relationships namespace as the default namespace, so the Relationship
            // children added later need no prefix.
            createdRels.getTree().setNamespace("", relationshipName.namespace);
            result = createdRels;
        }
        return result;
    }

    /**
     * Links relsProvider to a part under a fresh id. The target is written as an absolute package
     * path, with a slash in front of part.path.
     */
    public final String addRelationship(String relsProvider, String relType, DocumentEntry part) {
        String newRId = nextRelationshipId(relsProvider);
        this.addRelationship(relsProvider, relType, "/" + part.path, newRId);
        return newRId;
    }

    /**
     * Returns an unused rId for the given source part and reserves it, so two calls in a row never
     * return the same id. On the first call for a source, the cache is seeded from the ids already
     * present in its relationships part.
     */
    public final String nextRelationshipId(String relsProvider) {
        String result;
        {
            HashSet<String> relIds = relIdsByPart.get(relsProvider);
            if (relIds == null) {
                relIds = new HashSet<>();
                for (XmlElement relEl : this.getRelationships(relsProvider)) {
                    relIds.add(relEl.getAttributeValue(idAttribute));
                }
                this.relIdsByPart.put(relsProvider, relIds);
            }

            // first free "rIdN", starting after the number of known ids
            int count = relIds.size() + 1;
            String newRId;
            // Example: with rId1, rId2 and rId5 in use, the count starts at 4 and rId4 is free, so
            // rId4 is returned. With rId1, rId2 and rId3 in use, the count starts at 4 and rId4 is
            // also free.
            while (true) {
                newRId = "rId" + String.valueOf(count);
                count++;
                if (!relIds.contains(newRId)) break;
            }
            relIds.add(newRId);
            result = newRId;
        }
        return result;
    }

    public final XmlElement addRelationship(String relsProvider, String relType, String target, String newRId) {
        {
            // The cache is updated only if it exists. Otherwise the next nextRelationshipId call
            // reads this id from the tree when it builds the cache.
            HashSet<String> relIds = relIdsByPart.get(relsProvider);
            if (relIds != null) {
                relIds.add(newRId);
            }
        }
        // The relationships part is created on demand, so this works for parts that had no
        // relationships before.
        DocumentEntry rels = this.getOrCreateRelsPart(relsProvider);
        XmlElement relsEl = rels.getTree();
        // The new Relationship takes its namespace argument from the relationships part, so it
        // matches the existing entries.
        final XmlElement newRelEl = new XmlElement(relationshipName, rels.getArchiveName());
        relsEl.addChild(newRelEl);
        newRelEl.setAttribute(idAttribute, newRId);
        newRelEl.setAttribute(typeAttribute, relType);
        newRelEl.setAttribute(targetAttribute, target);
        return newRelEl;
    }

    /**
     * Returns the live child list of the relationships tree. When there is no relationships part
     * it returns the shared empty list, which callers must not modify.
     */
    public final ArrayList<XmlElement> getRelationships(String relPartPath) {
        ArrayList<XmlElement> result;
        {
            DocumentEntry relsPart = getRelsPart(relPartPath);
            if (relsPart == null) {
                result = noParts;
                return result;
            }

            result = relsPart.getTree().getChildren();
        }
        return result;
    }

    /**
     * Repoints one relationship of a part. When the part has no relationships file, or the id is
     * not found, nothing happens.
     */
    public final void setRelationshipTarget(DocumentEntry part, String relId, String target) {
        final String relsPath = relsPathFor(part.path);
        final DocumentEntry relsPart = XmlUtils.findFirst(parts, p -> p.path.equals(relsPath));
        if (relsPart == null) {
            return;
        }
        final XmlElement rel = relsPart.getTree().findChild(r -> relId.equals(r.getAttributeValue(idAttribute)));
        if (rel != null) {
            rel.setAttribute(targetAttribute, target);
        }
    }

    /**
     * Returns the relationship with the given id from the part's relationships file, or null when
     * either is missing.
     */
    public final XmlElement findRelationship(DocumentEntry part, String relId) {
        XmlElement result;
        {
            final String relsPath = relsPathFor(part.path);
            final DocumentEntry relsPart;
            if ((relsPart = XmlUtils.findFirst(parts, p -> p.path.equals(relsPath))) == null) {
                result = null;
                return result;
            }

            result = relsPart.getTree().findChild(r -> relId.equals(r.getAttributeValue(idAttribute)));
        }
        return result;
    }

    /**
     * Removes one relationship from the part's relationships file. A missing file or id is
     * silently ignored.
     */
    public final void removeRelationship(DocumentEntry part, String relId) {
        final String relsPath = relsPathFor(part.path);
        final DocumentEntry relsPart;
        if ((relsPart = XmlUtils.findFirst(parts, p -> p.path.equals(relsPath))) == null) {
            return;
        }
        XmlElement rel = relsPart.getTree().findChild(r -> relId.equals(r.getAttributeValue(idAttribute)));
        if (rel != null) rel.remove();
    }

    /**
     * Removes a part together with its Override entry, then its relationships part and that part's
     * Override if present. The part leaves parts and partNamesUpper before the Override lookup, so
     * when the lookup throws, those two collections have already changed.
     */
    public final void removePart(DocumentEntry oldPart) {
        {
            parts.remove(oldPart);
            partNamesUpper.remove(oldPart.path.toUpperCase(Locale.ROOT));
            final String name = '/' + oldPart.path;
            final XmlElement tree = contentTypesPart.getTree();
            final XmlElement ovr;
            // Overrides store names with a leading slash, which is why name is built as '/' +
            // path.
            if ((ovr = tree.findChild(ov -> name.equals(ov.getAttributeValue(partNameAttribute)))) == null) {
                throw new IllegalArgumentException("Can't remove part " + oldPart.path);
            }
            // The cache entry is matched by node identity, so it is removed along with the same
            // XML element.
            getOverrides().removeIf(ovr1 -> ovr1.node == ovr);
            ovr.remove();

            final DocumentEntry relsPart;
            if ((relsPart = getRelsPart(oldPart.path)) == null) {
                return;
            }

            parts.remove(relsPart);
            partNamesUpper.remove(relsPart.path.toUpperCase(Locale.ROOT));
            final String relsName = "/" + relsPart.path;
            final XmlElement relsOvr;
            // A relationships part often has no Override of its own, because it is normally
            // covered by a Default entry, so a miss here is not an error.
            if ((relsOvr = tree.findChild(ov -> relsName.equals(ov.getAttributeValue(partNameAttribute)))) == null) {
                return;
            }

            getOverrides().removeIf(ovr1 -> ovr1.node == relsOvr);
            relsOvr.remove();
        }
    }

    /**
     * Copies a part under a new unique name inside folder path, registering an Override with the
     * given content type. part.extension acts as the extension suffix of the new name. When the source
     * part has a relationships file, it is copied to the new part's _rels path first, with its
     * relationships unchanged.
     */
    public final DocumentEntry copyPart(String path, String fileName, String contentType, DocumentEntry part) {
        DocumentEntry result;
        {
            // fileName is the base name; uniquePartName appends a number and the extension to it,
            // e.g. "word/media/image" becomes "word/media/image3.png".
            path += "/" + fileName;
            path = uniquePartName(path, contentType, part.extension);

            final String relsPath = relsPathFor(part.path);
            final DocumentEntry relsPart;
            if ((relsPart = XmlUtils.findFirst(parts, p -> p.path.equals(relsPath))) != null) {
                addPart(relsPart.copyFor(OpcPackage.relsPathFor(path), this.contentBuffer, this.xmlInputFactory, this.xmlOutputFactory, this.cancellationToken));
            }

            result = addPart(part.copyFor(path, this.contentBuffer, this.xmlInputFactory, this.xmlOutputFactory, this.cancellationToken));
        }
        return result;
    }

    /**
     * Adds a parsed XML part under a new unique name ending in .xml and registers its content
     * type. Having no bytes, the part is always written from its tree.
     */
    public final DocumentEntry addXmlPart(String path, String contentType, XmlDocument xml) {
        String partName = uniquePartName(path, contentType, ".xml");
        return addPart(DocumentEntry.fromArchive(xml, partName, noBytes));
    }

    /**
     * Adds a raw-bytes part with the given zip method under a new unique name and registers its
     * content type.
     */
    public final DocumentEntry addPart(String path, int mode, String contentType, byte[] content, String extension) {
        String partName = uniquePartName(path, contentType, extension);
        return addPart(DocumentEntry.fromBytes(partName, mode, content));
    }

    /**
     * Result of addSvgImage: the new part plus the display size in EMUs.
     */
    public static final class SvgImage {
        public final DocumentEntry part;
        public final long width;
        public final long height;

        public SvgImage(DocumentEntry part, long width, long height) {
            this.part = part;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Stores an SVG document as a new deflated part and works out a display size for it. The size
     * comes from the width and height attributes, with pt and px suffixes removed. Failing that it
     * comes from the viewBox. Large sizes from those sources are scaled down to 630 wide, and 200
     * by 150 is used when nothing can be parsed.
     */
    public final SvgImage addSvgImage(String path, Document document) {
        String widthVal = document.getDocumentElement().getAttribute("width").toLowerCase(Locale.ROOT);
        String heightVal = document.getDocumentElement().getAttribute("height").toLowerCase(Locale.ROOT);
        Attr viewBox = document.getDocumentElement().getAttributeNode("viewBox");
        float width = -1, height = -1;
        boolean fromRels = false;
        if (!widthVal.isEmpty() && !heightVal.isEmpty()) {
            // Only a width given in pt enables the scaling below; px values are used as they are.
            fromRels = widthVal.endsWith("pt");
            if (widthVal.endsWith("pt") || widthVal.endsWith("px")) {
                widthVal = widthVal.substring(0, widthVal.length() - 2);
            }
            if (heightVal.endsWith("pt") || heightVal.endsWith("px")) {
                heightVal = heightVal.substring(0, heightVal.length() - 2);
            }
            // Values that do not parse, such as "100%", leave -1, so the viewBox is tried next.
            try {
                width = Float.parseFloat(widthVal);
            } catch (NumberFormatException ignored) {
            }
            try {
                height = Float.parseFloat(heightVal);
            } catch (NumberFormatException ignored) {
            }
        }
        if (viewBox != null && (width < 0 || height < 0)) {
            // The viewBox must split into exactly four space-separated tokens. The third token is
            // the width and the fourth the height, each used only when the attribute did not give
            // a value.
            String[] args = Utils.splitOn(viewBox.getValue(), ' ');
            if (args.length == 4) {
                fromRels = true;
                if (width < 0) {
                    try {
                        width = Float.parseFloat(args[2]);
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (height < 0) {
                    try {
                        height = Float.parseFloat(args[3]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Example: a viewBox of "0 0 1260 400" gives ratio 2, so the size becomes 630 by 200. That
        // comes out as 6000750 by 1905000 EMUs, since 630 * 9525 = 6000750.
        if (fromRels && width > 630 && height > 0) {
            float ratio = width / 630;
            width = 630;
            height /= ratio;
        }
        // If either dimension is still unknown, both are replaced, so a single parsed value is
        // discarded.
        if (width < 0 || height < 0) {
            width = 200;
            height = 150;
        }
        // Registers the svg Default content type. uniquePartName also adds an Override for the new
        // part.
        addDefault("svg", "image/svg+xml");
        DocumentEntry resp = addPart(DocumentEntry.fromBytes(uniquePartName(path, "image/svg+xml", ".svg"), ZipEntry.DEFLATED, toBytes(document)));
        // pixels at 96 DPI converted to EMUs (914400 per inch)
        return new SvgImage(resp, (long) (width * 914400.0F / 96.0F), (long) (height * 914400.0F / 96.0F));
    }

    /**
     * Serializes a DOM document into the shared buffer without an XML declaration and returns the
     * resulting bytes. A transform failure is reported as IllegalArgumentException.
     */
    private byte[] toBytes(Document document) {
        cancellationToken.throwIfCancellationRequested();
        contentBuffer.reset();
        try {
            final Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(contentBuffer));
        } catch (TransformerException e) {
            throw new IllegalArgumentException("Unable to convert provided svg document into text.\n" +
                    "Most likely there is a classpath XML issue.\n" +
                    "Try using Java default XML parser", e);
        }
        return contentBuffer.toByteArray();
    }

    // picks a free numbered part name and registers its content type override
    private String uniquePartName(String path, String contentType, String extension) {
        // The search starts after the number of existing parts that share the prefix and
        // extension. For example, with image1.png and image2.png present, image3.png is tried
        // first. The loop then skips any name already taken regardless of case. The Override is
        // registered here even before the caller adds the part.
        int index = 0;
        for (DocumentEntry p : parts) {
            if (p.path.startsWith(path) && p.path.endsWith(extension)) {
                index++;
            }
        }
        String newFile;
        do {
            index++;
            newFile = path + String.valueOf(index) + extension;
        } while (partNamesUpper.contains(newFile.toUpperCase(Locale.ROOT)));
        addOverride("/" + newFile, contentType);
        return newFile;
    }

    private static final byte[] noBytes = new byte[0];
    private static final InternedKey schemaName = InternedKey.of("schema");

    /**
     * Maps a part path to its relationships path. For example, "word/document.xml" becomes
     * "word/_rels/document.xml.rels", and "" becomes "_rels/.rels".
     */
    public static String relsPathFor(String path) {
        int last = path.lastIndexOf('/') + 1;
        final String filename = path.substring(last);
        return path.substring(0, last) + "_rels/" + filename + ".rels";
    }

    /**
     * Returns the embed attribute of the first descendant with the given blip name, or null when
     * there is no such element.
     */
    private static XmlElement.XmlAttribute findEmbed(XmlElement node, InternedKey blip) {
        ArrayList<XmlElement> list = node.findDescendants(blip);
        return list.isEmpty() ? null : list.get(0).getAttribute(XmlUtils.embedAttribute);
    }

    /**
     * Swaps a raster image by adding the new image as a part, linking it from forPart and pointing
     * the blip's embed id at the new relationship. An SVG blip is rejected, because it needs the
     * DOM-based replaceWithSvg.
     */
    public final void replaceImage(String pathPrefix, String forPart, XmlElement blipFill, ImageInfo info) {
        if (findEmbed(blipFill, XmlUtils.svgBlipElement) != null) {
            throw new IllegalArgumentException("Can't replace SVG image with non SVG image. Please send in Document instead");
        }
        final XmlElement.XmlAttribute blipAttr = findEmbed(blipFill, XmlUtils.blipElement);
        if (blipAttr == null) {
            throw new IllegalArgumentException("Image relationship not found for: " + blipFill);
        }
        linkImage(pathPrefix, forPart, info, blipAttr);
    }

    /**
     * Replaces an SVG image by adding the SVG as a deflated part and pointing the svg blip at it.
     * When the element also has a raster fallback blip, onNotSupported supplies the fallback
     * image. A null result leaves the old fallback in place.
     */
    public final void replaceWithSvg(String pathPrefix, String forPart, XmlElement blipFill, Document document, Function<Document, ImageInfo> onNotSupported) {
        final XmlElement.XmlAttribute svgBlipAttr = findEmbed(blipFill, XmlUtils.svgBlipElement);
        if (svgBlipAttr == null) {
            throw new IllegalArgumentException("Can't replace non SVG image with SVG image. Please send in ImageInfo instead");
        }
        final XmlElement.XmlAttribute blipAttr = findEmbed(blipFill, XmlUtils.blipElement);

        String path = pathPrefix + "/image";
        DocumentEntry imagePart = addPart(path, ZipEntry.DEFLATED, "image/svg+xml", toBytes(document), ".svg");
        String newRId = addRelationship(forPart, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", imagePart);
        svgBlipAttr.setValue(newRId);
        if (blipAttr != null) {
            ImageInfo info = onNotSupported.apply(document);
            if (info != null) {
                linkImage(pathPrefix, forPart, info, blipAttr);
            }
        }
    }

    /**
     * Adds the image bytes as a stored part. The content type and file suffix both come from
     * info.extension, e.g. "png" gives "image/png" and ".png". Then the blip is pointed at a new
     * relationship from forPart.
     */
    private void linkImage(String pathPrefix, String forPart, ImageInfo info, XmlElement.XmlAttribute blipAttr) {
        String path = pathPrefix + "/image";
        DocumentEntry imagePart = addPart(path, ZipEntry.STORED, "image/" + info.extension, info.content, "." + info.extension);
        String newRId = addRelationship(forPart, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", imagePart);
        blipAttr.setValue(newRId);
    }

    // walks internal relationships recursively, collecting every reachable part once
    private static void collectRelated(
            DocumentEntry part,
            OpcPackage pkg,
            XmlElement rel,
            LinkedHashSet<DocumentEntry> onSourcePart,
            ArrayList<Tuple2<DocumentEntry, XmlElement>> related
    ) {
        // Each recorded pair is a relationships part and one of its relationships; the signature
        // manifest is built from these pairs. Relationships with an External target mode are
        // recorded, but their targets are not followed.
        related.add(new Tuple2<>(part, rel));
        if ("External".equals(rel.getAttributeValue(targetModeAttribute))) {
            return;
        }
        // The base path is the relationships part path with its extension and the dot removed. The
        // target is resolved against it.
        String basePath = part.path.substring(0, part.path.length() - part.name.length() - 1);
        String target = XmlUtils.resolveRelativePath(basePath, rel.getAttributeValue(targetAttribute));
        if (target.startsWith("/")) {
            target = target.substring(1);
        }

        DocumentEntry relatedPart;
        // onSourcePart.add returns false for a part already collected, which stops cycles and
        // duplicate visits. Recursion continues only when the target part has its own
        // relationships file. The part variable is reused to hold that file.
        if ((relatedPart = pkg.getPart(target, false)) != null && onSourcePart.add(relatedPart) &&
                (part = pkg.getRelsPart(relatedPart.path)) != null) {
            for (XmlElement childRel : pkg.getRelationships(relatedPart.path)) {
                collectRelated(part, pkg, childRel, onSourcePart, related);
            }
        }
    }

    /**
     * Prepares package signing. It registers the signature content types and collects every part
     * reachable from the officeDocument relationship of the root relationships. It also parses the
     * signature skeleton and adds the origin relationship to _rels/.rels, then returns the writer
     * that digests parts as writeTo emits them.
     */
    private static SignatureListener beginSignature(OpcPackage pkg, ZipOutputStream zipOut, X509Certificate cert, PrivateKey key) throws IOException, InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, SAXException {
        // A fixed Reference element for the idOfficeObject object. It is parsed here and later
        // copied into SignedInfo by SignatureWriter.finish.
        final byte[] digestReference = "<Reference URI=\"#idOfficeObject\"><DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\" /><DigestValue>fJ3P4Mvrumn9QYcj6maMDPZp3XU=</DigestValue></Reference>".getBytes(StandardCharsets.UTF_8);

        pkg.addDefault("psdsor", "application/vnd.openxmlformats-package.digital-signature-origin");
        pkg.addDefault("psdsxs", "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml");

        final DocumentEntry rootRel = pkg.getPart("_rels/.rels", true);
        final LinkedHashSet<DocumentEntry> signatureParts = new LinkedHashSet<>();
        final ArrayList<Tuple2<DocumentEntry, XmlElement>> related = new ArrayList<>();
        // Only officeDocument relationships from the root start the walk, so only parts reachable
        // from the main document are signed.
        for (XmlElement rel : rootRel.getTree().getChildrenNamed(relationshipName)) {
            if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument".equals(rel.getAttributeValue(typeAttribute))) {
                collectRelated(rootRel, pkg, rel, signatureParts, related);
            }
        }

        Date nowDate = new Date();
        // The zone offset is read in milliseconds and converted to minutes. For example, 3600000
        // ms becomes 60 minutes, giving h = 1 and m = 0, written as "+01:00".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);
        int offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
        int h = Math.abs(offset) / 60;
        int m = Math.abs(offset) - h * 60;
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(nowDate);
        final int dot = now.lastIndexOf('.');
        // Keeps a single fractional digit to match the ss.s format. For example, a time ending in
        // ":45.123" becomes ":45.1+01:00".
        now = now.substring(0, dot + 2) + (offset > 0 ? '+' : '-') + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;

        String packageSignatureXml =
                "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" +
                        "<Signature Id=\"idPackageSignature\" xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" +
                        "<Object Id=\"idPackageObject\">" +
                        "<Manifest xmlns:opc=\"http://schemas.openxmlformats.org/package/2006/digital-signature\"></Manifest>" +
                        "<SignatureProperties>" +
                        "<SignatureProperty Id=\"idSignatureTime\" Target=\"#idPackageSignature\">" +
                        "<SignatureTime xmlns=\"http://schemas.openxmlformats.org/package/2006/digital-signature\">" +
                        "<Format>YYYY-MM-DDThh:mm:ss.sTZD</Format>" +
                        "<Value>" + now + "</Value>" +
                        "</SignatureTime>" +
                        "</SignatureProperty>" +
                        "</SignatureProperties>" +
                        "</Object>" +
                        "<Object Id=\"idOfficeObject\">" +
                        "<SignatureProperty Id=\"idOfficeV1Details\" Target=\"#idPackageSignature\">" +
                        "<SignatureInfoV1 xmlns=\"http://schemas.microsoft.com/office/2006/digsig\">" +
                        "<ManifestHashAlgorithm>http://www.w3.org/2000/09/xmldsig#sha1</ManifestHashAlgorithm>" +
                        "</SignatureInfoV1>" +
                        "</SignatureProperty>" +
                        "</Object>" +
                        "</Signature>";
        // The skeleton holds two Object elements: the package object with an empty Manifest and
        // the signing time, and the office object. SignatureWriter fills the Manifest.
        Document document = pkg.documentBuilder.parse(new ByteArrayInputStream(packageSignatureXml.getBytes(StandardCharsets.UTF_8)));
        Element signature = pkg.documentBuilder.parse(new ByteArrayInputStream(digestReference)).getDocumentElement();

        // Defaults are keyed by extension. Overrides are keyed by PartName with the leading slash
        // removed, so they match part paths directly.
        HashMap<String, String> defaults = toMap(pkg.contentTypesPart, defaultName, extensionAttribute, 0);
        HashMap<String, String> overrides = toMap(pkg.contentTypesPart, overrideName, partNameAttribute, 1);

        final SignatureWriter listener = new SignatureWriter(zipOut, signatureParts, related, cert, key, document, signature, now, defaults, overrides);
        // The origin relationship is added to the root relationships tree before that part is
        // written, so it lands in the output. The root part's digest covers only the collected
        // officeDocument relationships, not this one.
        XmlElement rel = new XmlElement(relationshipName, "");
        rel.setAttribute(typeAttribute, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
        rel.setAttribute(targetAttribute, "/package/services/digital-signature/origin.psdsor");
        rel.setAttribute(idAttribute, listener.signatureId);
        rootRel.getTree().addChild(rel);
        return listener;
    }

    /**
     * Builds a map from an attribute value, minus prefixLen leading characters, to the ContentType
     * attribute. Duplicate keys keep the last element.
     */
    private static HashMap<String, String> toMap(DocumentEntry part, InternedKey name, InternedKey attr, int prefixLen) {
        HashMap<String, String> m = new HashMap<>();
        for (XmlElement el : part.getTree().getChildrenNamed(name)) {
            m.put(el.getAttributeValue(attr).substring(prefixLen), el.getAttributeValue(contentTypeAttribute));
        }
        return m;
    }

    /**
     * Result of open. sourceBytes is set only when the input was captured, and log only when both
     * capturing and debugging.
     */
    public static final class PackageHandle {
        public final OpcPackage pkg;
        public final byte[] sourceBytes;
        public final TemplateLog log;

        public PackageHandle(OpcPackage pkg, byte[] sourceBytes, TemplateLog log) {
            this.pkg = pkg;
            this.sourceBytes = sourceBytes;
            this.log = log;
        }
    }

    /**
     * Opens a package from a stream. With captureInput, the stream is read fully first so the
     * original bytes can be reparsed later by writerFor. With detectSignatures, a package whose
     * root relationships already include a signature origin is rejected; a missing _rels/.rels
     * then throws.
     */
    public static PackageHandle open(
            InputStream inputStream,
            boolean captureInput,
            boolean debug,
            boolean detectSignatures,
            DocumentFactory.CancellationToken cancellationToken,
            LicenseStatus licenseChecker,
            DocumentBuilderFactory documentBuilderFactory,
            TransformerFactory transformerFactory,
            XMLInputFactory xmlInputFactory,
            XMLOutputFactory xmlOutputFactory
    ) throws IOException {
        byte[] sourceBytes = null;
        TemplateLog log = null;

        OpcPackage pkg;
        if (captureInput) {
            log = debug ? new TemplateLog() : null;
            sourceBytes = Utils.readAll(inputStream);
            pkg = new OpcPackage(new ByteArrayInputStream(sourceBytes), cancellationToken, licenseChecker, documentBuilderFactory, transformerFactory, xmlInputFactory, xmlOutputFactory);
        } else {
            pkg = new OpcPackage(inputStream, cancellationToken, licenseChecker, documentBuilderFactory, transformerFactory, xmlInputFactory, xmlOutputFactory);
        }

        if (detectSignatures
                && pkg.getPart("_rels/.rels", true).getTree().findChild(r -> "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin".equals(r.getAttributeValue(typeAttribute))) != null
        ) {
            throw new UnsupportedOperationException("This document already has existing signatures. Additional signatures are not supported.");
        }
        return new PackageHandle(pkg, sourceBytes, log);
    }

    private static final InternedKey aliasesName = InternedKey.of("aliases");
    private static final InternedKey aliasName = InternedKey.of("alias");
    private static final InternedKey prefixName = InternedKey.of("prefix");

    /**
     * Reads alias definitions from an aliases child: every prefix element gives an (alias
     * attribute, text) pair. Prefixes with empty text or an empty alias are skipped. An absent
     * aliases element, or one with no valid pairs, yields the shared empty array.
     */
    public static Map.Entry<String, String>[] getAliases(TemplateElement settings) {
        Map.Entry<String, String>[] result;
        {
            TemplateElement aliases = settings.getChild(aliasesName.name);
            if (aliases == null) {
                result = TagParser.EMPTY_ENTRIES;
                return result;
            }
            ArrayList<Map.Entry<String, String>> items = new ArrayList<>();
            for (TemplateElement each : aliases.getChildren(prefixName.name)) {
                TemplateElement prefix = each;
                String path = prefix.getText();
                String alias = prefix.getAttribute(aliasName.name);
                if (path == null || path.length() <= 0 || alias.length() <= 0) continue;
                items.add(new AbstractMap.SimpleEntry<>(alias, path));
            }
            if (items.isEmpty()) {
                result = TagParser.EMPTY_ENTRIES;
                return result;
            }

            result = items.toArray(TagParser.EMPTY_ENTRIES);
        }
        return result;
    }

    /**
     * Returns the step that writes the output. It receives the custom XML schema element, or null,
     * and returns the stream produced by writeTo. Which branch runs depends on the license check,
     * the configuration and whether source bytes were captured.
     */
    public final Function<Element, OutputStream> writerFor(TemplateLog log, DefaultEditorConfiguration configuration, byte[] source, String settingsPart, String tagSettingsPart, Map.Entry<X509Certificate, PrivateKey> sign, Supplier<OutputStream> getOutput, Consumer<String> licenseInfo) {
        return customXml -> {
            // This branch runs when the license check fails, or when there is no configuration or
            // no captured source, or when neither strict nor debug is set. It writes this package
            // as it is, with only its existing settings part adjusted.
            if (licenseChecker == null || !licenseChecker.isLicensed() || configuration == null || source == null || !(configuration.strict || configuration.debug)) {
                if (licenseChecker != null) {
                    licenseChecker.provideLicense(licenseInfo);
                } else {
                    licenseInfo.accept("Unlicensed version. Please register @ vendor.example");
                }
                // Here a present schema is always dropped, and tag listing and analysis default to
                // off unless the configuration says otherwise.
                if (tagSettingsPart != null) {
                    final DocumentEntry settings = getPart(tagSettingsPart, true);
                    final XmlElement schema = settings.getTree().getChild(OpcPackage.schemaName);
                    if (schema != null) schema.remove();
                    applyTags(configuration, settings, false);
                    applyAnalysis(configuration, settings, false);
                    applyTagManagement(configuration, settings);
                    applyNavigation(configuration, settings);
                }
                try {
                    return writeTo(getOutput.get(), sign);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        throw new UncheckedIOException((IOException) e);
                    }
                    throw new RuntimeException(e);
                }
            } else {
                OpcPackage pack;
                try {
                    // Otherwise the captured source bytes are parsed into a fresh package. The
                    // output is that package with its settings updated, not this instance's parts.
                    pack = new OpcPackage(new ByteArrayInputStream(source), cancellationToken, licenseChecker, this.documentBuilderFactory, transformerFactory, xmlInputFactory, xmlOutputFactory);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        throw new UncheckedIOException((IOException) e);
                    }
                    throw new RuntimeException(e);
                }
                String settings = tagSettingsPart;
                // Without a settings part, a new customXml item with a templater-settings root and
                // an itemProps part with a random itemID are created. They are linked together,
                // and the item is linked from settingsPart.
                if (settings == null) {
                    final DocumentEntry props = pack.addXmlPart("customXml/item", "application/xml", new XmlDocument(new TemplateElement("templater-settings")));
                    XmlDocument docProps;
                    try {
                        docProps = new XmlDocument(new ByteArrayInputStream(("<ds:datastoreItem xmlns:ds=\"http://schemas.openxmlformats.org/officeDocument/2006/customXml\" ds:itemID=\"{" + String.valueOf(UUID.randomUUID().toString().toUpperCase()) + "}\"><ds:schemaRefs/></ds:datastoreItem>").getBytes(StandardCharsets.UTF_8)), xmlInputFactory);
                    } catch (Exception e) {
                        if (e instanceof IOException) {
                            throw new UncheckedIOException((IOException) e);
                        }
                        if (e instanceof XMLStreamException) {
                            throw new RuntimeException(e);
                        }
                        throw rethrow(e);
                    }
                    DocumentEntry docPropsPart = pack.addXmlPart("customXml/itemProps", "application/vnd.openxmlformats-officedocument.customXmlProperties+xml", docProps);
                    // rId1 can be used as is, because the new item has no relationships yet.
                    pack.addRelationship(props.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps", "/" + docPropsPart.path, "rId1");
                    pack.addRelationship(settingsPart, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml", props);
                    settings = props.path;
                }

                final DocumentEntry tagSettings = pack.getPart(settings, true);
                XmlElement tree = tagSettings.getTree();
                final XmlElement schema = tree.getChild(OpcPackage.schemaName);
                final XmlElement el = tree.getChild(OpcPackage.logName);
                // When a schema element is supplied, it replaces or adds the schema in the
                // settings. Tags and analysis then get no default, so only explicit configuration
                // changes them.
                if (customXml != null) {
                    if (schema != null) {
                        schema.reloadFrom(customXml);
                    } else {
                        tree.addChild(tree.fromElement(customXml));
                    }
                    applyTags(configuration, tagSettings, null);
                    applyAnalysis(configuration, tagSettings, null);
                } else {
                    if (schema != null) {
                        schema.remove();
                    }
                    applyTags(configuration, tagSettings, false);
                    applyAnalysis(configuration, tagSettings, false);
                }

                // The log element is written only in debug mode with a log present; in every other
                // case any existing one is removed.
                if (configuration.debug && log != null) {
                    DocumentBuilder builder;
                    try {
                        builder = pack.documentBuilderFactory.newDocumentBuilder();
                    } catch (ParserConfigurationException e) {
                        throw new RuntimeException(e);
                    }
                    final Element xml = log.toXml(builder, pack.transformerFactory);
                    // A null log XML means there is nothing to record, so a previous log element
                    // is removed.
                    if (xml == null) {
                        if (el != null) el.remove();
                    } else if (el != null) {
                        el.reloadFrom(xml);
                    } else {
                        tree.addChild(tree.fromElement(xml));
                    }
                } else if (el != null) {
                    el.remove();
                }

                applyTagManagement(configuration, tagSettings);
                applyAliases(configuration, tagSettings);
                applyNavigation(configuration, tagSettings);
                try {
                    return pack.writeTo(getOutput.get(), sign);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        throw new UncheckedIOException((IOException) e);
                    }
                    throw new RuntimeException(e);
                }
            }
        };
    }

    private static final InternedKey tagsName = InternedKey.of("tags");

    /**
     * Adds or removes the tags element. configuration.listTags overrides defaultValue, and when
     * both are null the element is left as it is.
     */
    private static void applyTags(DefaultEditorConfiguration configuration, DocumentEntry tagSettings, Boolean defaultValue) {
        if (configuration == null) return;
        Boolean processTags = configuration.listTags == null ? defaultValue : configuration.listTags;
        if (processTags != null) {
            XmlElement tree = tagSettings.getTree();
            final XmlElement tags = tree.getChild(tagsName);
            if (processTags) {
                if (tags == null) {
                    tree.addChild(new XmlElement(OpcPackage.tagsName, tree.prefix));
                }
            } else if (tags != null) {
                tags.remove();
            }
        }
    }

    private static final InternedKey issuesName = InternedKey.of("issues");
    private static final InternedKey analysisName = InternedKey.of("analysis");

    /**
     * Turns analysis on or off. When on, the root gets analysis="1", and the issues element is
     * added only if listIssues is TRUE, or removed only if it is FALSE. When off, both the
     * attribute and the issues element are removed. A null result from detectTags and defaultValue
     * changes nothing.
     */
    private static void applyAnalysis(DefaultEditorConfiguration configuration, DocumentEntry tagSettings, Boolean defaultValue) {
        if (configuration == null) return;
        Boolean processIssues = configuration.detectTags == null ? defaultValue : configuration.detectTags;
        if (processIssues != null) {
            XmlElement tree = tagSettings.getTree();
            XmlElement issues = tree.getChild(issuesName);
            if (processIssues) {
                tree.setAttribute(analysisName, "1");
                if (issues == null && Boolean.TRUE.equals(configuration.listIssues)) {
                    tree.addChild(new XmlElement(OpcPackage.issuesName, tree.prefix));
                    return;
                }

                if (issues != null && Boolean.FALSE.equals(configuration.listIssues)) {
                    issues.remove();
                }
            } else {
                XmlElement.XmlAttribute analysisAttr = tree.getAttribute(analysisName);
                if (analysisAttr != null) {
                    tree.removeAttribute(analysisAttr.name);
                }

                if (issues != null) {
                    issues.remove();
                }
            }

        }
    }

    private static final InternedKey tagManagementName = InternedKey.of("tag-management");

    /**
     * A null manageTags leaves the settings alone. False is stored as tag-management="0", and true
     * removes the attribute, because absence means managed.
     */
    private static void applyTagManagement(DefaultEditorConfiguration configuration, DocumentEntry tagSettings) {
        if (configuration == null || configuration.manageTags == null) return;
        XmlElement tree = tagSettings.getTree();
        boolean manageTags = configuration.manageTags;
        if (!manageTags) {
            tree.setAttribute(OpcPackage.tagManagementName, "0");
        } else {
            tree.removeAttribute(OpcPackage.tagManagementName);
        }

    }

    /**
     * Merges configured aliases into the settings. Each entry maps an alias to a path. A prefix
     * element whose alias attribute equals the alias gets the path as its text; otherwise a new
     * prefix element is added. Aliases not in the configuration are kept.
     */
    private static void applyAliases(DefaultEditorConfiguration configuration, DocumentEntry tagSettings) {
        if (configuration == null || configuration.aliases.isEmpty()) return;
        XmlElement tree = tagSettings.getTree();
        XmlElement aliases;
        if ((aliases = tree.getChild(aliasesName)) == null) {
            aliases = new XmlElement(aliasesName, tree.prefix);
            tree.addChild(aliases);
        }

        final ArrayList<XmlElement> children = aliases.getChildren();
        for (Map.Entry<String, String> item : configuration.aliases.entrySet()) {
            XmlElement el = XmlUtils.findFirst(children, e -> item.getKey().equals(e.getAttributeValue(aliasName)));
            if (el != null) {
                el.setText(item.getValue());
                continue;
            }
            el = new XmlElement(prefixName, tree.prefix);
            el.setAttribute(aliasName, item.getKey());
            el.setText(item.getValue());
            aliases.addChild(el);
        }
    }

    private static final InternedKey navigateUsingName = InternedKey.of("navigate-using");
    private static final InternedKey navigationSeparatorName = InternedKey.of("navigation-separator");
    private static final InternedKey bracketsName = InternedKey.of("brackets");
    private static final InternedKey bracesName = InternedKey.of("braces");
    private static final InternedKey chevronsName = InternedKey.of("chevrons");

    private static void applyNavigation(DefaultEditorConfiguration configuration, DocumentEntry tagSettings) {
        if (configuration == null) return;
        XmlElement tree = tagSettings.getTree();
        // '.' is the default prefix, so it is stored by leaving the attribute out; the same
        // applies to a '\0' suffix.
        if (configuration.prefix != '.') {
            tree.setAttribute(navigateUsingName, Character.toString(configuration.prefix));
        } else {
            tree.removeAttribute(navigateUsingName);
        }

        if (configuration.suffix != '\0') {
            tree.setAttribute(navigationSeparatorName, Character.toString(configuration.suffix));
        } else {
            tree.removeAttribute(navigationSeparatorName);
        }

        applyPattern(DocumentFactoryBuilder.TagPattern.BRACKETS, configuration, tree, bracketsName);
        applyPattern(DocumentFactoryBuilder.TagPattern.BRACES, configuration, tree, bracesName);
        applyPattern(DocumentFactoryBuilder.TagPattern.CHEVRONS, configuration, tree, chevronsName);
    }

    private static void applyPattern(DocumentFactoryBuilder.TagPattern tagPattern, DefaultEditorConfiguration configuration, XmlElement tree, InternedKey nodeName) {
        String value;
        // A pattern equal to this default expression is stored by removing the attribute, as is a
        // missing pattern.
        if ((value = configuration.tagPatterns.get(tagPattern)) != null && !value.equals("[-+@\\w\\s.,!?/:()|]+?")) {
            tree.setAttribute(nodeName, value);
        } else {
            tree.removeAttribute(nodeName);
        }

    }

    /**
     * onPartWritten is called once per part in write order, with the exact bytes written. finish
     * is called once after all parts and writes the signature entries.
     */
    interface SignatureListener {
        void onPartWritten(DocumentEntry part, byte[] buffer, int length);

        void finish(Transformer transformer, DocumentEntry.ReusableOutputBuffer contentBuffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException, MarshalException, XMLSignatureException, TransformerException;
    }

    /**
     * Collects a digest Reference for every signed part and relationships part while the package
     * is written. On finish it writes the origin part, its relationships and the XML signature
     * part.
     */
    static final class SignatureWriter implements SignatureListener {
        /**
         * Maps each relationships part to the relationships that must be signed, in the order they
         * were first seen.
         */
        private final LinkedHashMap<DocumentEntry, ArrayList<XmlElement>> partRelationships = new LinkedHashMap<>();
        private final HashMap<DocumentEntry, Element> digestElements = new HashMap<>();
        private final ZipOutputStream zipOutput;
        private final LinkedHashSet<DocumentEntry> signedParts;
        private final String signingTime;
        private final HashMap<String, String> defaultContentTypes;
        private final HashMap<String, String> overrideContentTypes;
        private final X509Certificate certificate;
        private final PrivateKey privateKey;
        private final Document document;
        private final Element signatureElement;
        private final ArrayList<Element> docElements;
        private final Element manifestElement;
        /**
         * A random UUID without dashes, 32 hex characters. It names the signature part, and its
         * first 20 characters after "R" form signatureId.
         */
        private String GUID = UUID.randomUUID().toString().replace("-", "");
        public final String signatureId = "R" + GUID.substring(0, 20);

        private final StringBuilder escapeBuffer = new StringBuilder();
        private final XMLSignatureFactory signatureFactory;
        private final MessageDigest digest;
        private final SignedInfo signedInfo;
        private final KeyInfo keyInfo;

        public SignatureWriter(
                ZipOutputStream zipOutput,
                LinkedHashSet<DocumentEntry> signedParts,
                ArrayList<Tuple2<DocumentEntry, XmlElement>> relationships,
                X509Certificate certificate,
                PrivateKey privateKey,
                Document document,
                Element signatureElement,
                String signingTime,
                HashMap<String, String> defaultContentTypes,
                HashMap<String, String> overrideContentTypes
        ) throws InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException {
            this.zipOutput = zipOutput;
            this.signedParts = signedParts;
            this.certificate = certificate;
            this.privateKey = privateKey;
            this.document = document;
            this.signatureElement = signatureElement;
            this.signingTime = signingTime;
            this.defaultContentTypes = defaultContentTypes;
            this.overrideContentTypes = overrideContentTypes;

            // Groups the (relationships part, relationship) pairs by part, keeping the order in
            // which they were found.
            for (Tuple2<DocumentEntry, XmlElement> t : relationships) {
                ArrayList<XmlElement> rels = partRelationships.get(t._1);
                if (rels == null) {
                    rels = new ArrayList<>();
                    partRelationships.put(t._1, rels);
                }

                rels.add(t._2);
            }

            // Index 0 is the idPackageObject Object. Marking its Id as an ID attribute lets the
            // "#idPackageObject" reference resolve during signing.
            docElements = XmlUtils.childElementsNamed(document.getDocumentElement(), "Object");
            manifestElement = XmlUtils.findChildElement(docElements.get(0), "Manifest");
            docElements.get(0).setIdAttribute("Id", true);

            digest = MessageDigest.getInstance("SHA-1");

            signatureFactory = XMLSignatureFactory.getInstance("DOM");
            DigestMethod digestMethod = signatureFactory.newDigestMethod(DigestMethod.SHA1, null);
            Reference ref1 = signatureFactory.newReference("#idPackageObject", digestMethod, null, "http://www.w3.org/2000/09/xmldsig#Object", null);

            String signatureMethod;
            // A DSA public key selects DSA with SHA-1, and anything else RSA with SHA-1.
            // finish later rejects algorithms that are neither.
            if ("DSA".equals(certificate.getPublicKey().getAlgorithm())) {
                signatureMethod = SignatureMethod.DSA_SHA1;
            } else {
                signatureMethod = SignatureMethod.RSA_SHA1;
            }
            // At this point SignedInfo holds only the package object reference. The office object
            // reference is added in finish.
            signedInfo = signatureFactory.newSignedInfo(signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), signatureFactory.newSignatureMethod(signatureMethod, null), Collections.singletonList(ref1));

            KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
            KeyName keyName = keyInfoFactory.newKeyName(certificate.getSubjectDN().getName());
            KeyValue keyValue = keyInfoFactory.newKeyValue(certificate.getPublicKey());
            X509Data keyData = keyInfoFactory.newX509Data(Collections.singletonList(certificate));
            keyInfo = keyInfoFactory.newKeyInfo(Arrays.asList(keyName, keyValue, keyData));
        }

        /**
         * Builds a Reference for a signed part or a relationships part and stores it in
         * digestElements. Other parts are ignored.
         */
        @Override
        public final void onPartWritten(DocumentEntry part, byte[] copyBuffer, int contentLength) {
            final ArrayList<XmlElement> rels = partRelationships.get(part);
            if (signedParts.contains(part) || rels != null) {
                String path = part.path;
                String overrideContentType = overrideContentTypes.get(path);
                Element referenceElement = document.createElement("Reference");
                Element digestMethod = document.createElement("DigestMethod");
                digestMethod.setAttribute("Algorithm", DigestMethod.SHA1);
                Element digestValue = document.createElement("DigestValue");

                digest.reset();

                if (rels != null) {
                    // Relationships parts are referenced with their content type in the URI and a
                    // relationship transform that lists each signed relationship by SourceId.
                    final String relFile = "/" + path + "?ContentType=application/vnd.openxmlformats-package.relationships+xml";
                    referenceElement.setAttribute("URI", relFile);
                    Element transforms = document.createElement("Transforms");
                    Element transform = document.createElement("Transform");
                    transform.setAttribute("Algorithm", "http://schemas.openxmlformats.org/package/2006/RelationshipTransform");
                    transforms.appendChild(transform);
                    for (XmlElement rel : rels) {
                        Element relRef = document.createElement("opc:RelationshipReference");
                        relRef.setAttribute("SourceId", rel.getAttributeValue(idAttribute));
                        transform.appendChild(relRef);
                    }

                    // Capacity is estimated as 512 plus 128 characters per relationship.
                    StringBuilder text = new StringBuilder(512 + (rels.size() << 7));
                    text.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
                    // The digest covers a rebuilt Relationships text, not the file bytes.
                    // Relationships are sorted by Id with plain string order (so "rId10" comes
                    // before "rId2"), their attributes are written in a fixed order, and an empty
                    // TargetMode is written as Internal.
                    rels
                            .stream()
                            .sorted((r1, r2) -> r1.getAttributeValue(idAttribute).compareTo(r2.getAttributeValue(idAttribute)))
                            .forEach(rel -> {
                                final String tm = rel.getAttributeValue(targetModeAttribute);
                                text.append("<Relationship");
                                text.append(" Id=\"").append(rel.getAttributeValue(idAttribute)).append("\"");
                                text.append(" Target=\"").append(XmlUtils.escapeXml(rel.getAttributeValue(targetAttribute), escapeBuffer)).append("\"");
                                text.append(" TargetMode=\"").append(tm.length() > 0 ? tm : "Internal").append("\"");
                                text.append(" Type=\"").append(rel.getAttributeValue(typeAttribute)).append("\"");
                                text.append("></Relationship>");
                            });
                    text.append("</Relationships>");

                    Element transform2 = document.createElement("Transform");
                    transform2.setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
                    transforms.appendChild(transform2);

                    referenceElement.appendChild(transforms);
                    digest.update(text.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    // part.extension holds the extension with its dot, so substring(1) gives the
                    // Default key, e.g. ".png" becomes "png".
                    String defaultContentType = !part.extension.isEmpty() ? defaultContentTypes.get(part.extension.substring(1)) : null;
                    // An Override content type wins over a Default one; with neither, the URI is
                    // just the path.
                    if (overrideContentType != null) {
                        referenceElement.setAttribute("URI", "/" + path + "?ContentType=" + overrideContentType);
                    } else if (defaultContentType != null && !defaultContentType.isEmpty()) {
                        referenceElement.setAttribute("URI", "/" + path + "?ContentType=" + defaultContentType);
                    } else {
                        referenceElement.setAttribute("URI", "/" + path);
                    }

                    // Regular parts are digested over exactly the bytes written to the zip.
                    digest.update(copyBuffer, 0, contentLength);
                }

                // Every Reference gets the same DigestMethod and the computed DigestValue text.
                digestValue.setTextContent(Utils.bytesToText(digest.digest()));
                referenceElement.appendChild(digestMethod);
                referenceElement.appendChild(digestValue);
                digestElements.put(part, referenceElement);
            }
        }

        /**
         * Completes the signature. It fills the Manifest with part references followed by
         * relationships-part references, and writes the empty origin part and its relationships.
         * Then it signs the document, rebuilds SignedInfo with the hand-computed digests, and
         * writes the signature part.
         */
        @Override
        public final void finish(Transformer transformer, DocumentEntry.ReusableOutputBuffer contentBuffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException, MarshalException, XMLSignatureException, TransformerException {
            final Element docElement = docElements.get(0);
            {
                // text mirrors the package Object as it will be serialized. Its SHA-1 becomes the
                // digest of the idPackageObject reference, so the order of references must match
                // the DOM Manifest.
                StringBuilder text = new StringBuilder(1024 + 128 * signedParts.size());
                text.append("<Object xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"idPackageObject\">");
                text.append("<Manifest xmlns:opc=\"http://schemas.openxmlformats.org/package/2006/digital-signature\">");
                for (DocumentEntry part : signedParts) {
                    Element referenceElement = digestElements.get(part);
                    if (referenceElement != null) {
                        manifestElement.appendChild(referenceElement);
                        Element digestValue = XmlUtils.findChildElement(referenceElement, "DigestValue");
                        text.append("<Reference URI=\"").append(XmlUtils.escapeXml(referenceElement.getAttribute("URI"), escapeBuffer)).append("\">");
                        text.append("<DigestMethod Algorithm=\"").append(DigestMethod.SHA1).append("\">").append("</DigestMethod>");
                        text.append("<DigestValue>").append(digestValue.getTextContent()).append("</DigestValue>");
                        text.append("</Reference>");
                    }
                }

                // Relationships-part references follow the part references, in the order the
                // relationships parts were collected.
                for (Map.Entry<DocumentEntry, ArrayList<XmlElement>> entry : partRelationships.entrySet()) {
                    Element referenceElement = digestElements.get(entry.getKey());
                    if (referenceElement != null) {
                        manifestElement.appendChild(referenceElement);
                        Element digestValue = XmlUtils.findChildElement(referenceElement, "DigestValue");
                        text.append("<Reference URI=\"").append(XmlUtils.escapeXml(referenceElement.getAttribute("URI"), escapeBuffer)).append("\">");

                        // <Transforms>
                        text.append("<Transforms>");
                        // <Transform>
                        text.append("<Transform Algorithm=\"http://schemas.openxmlformats.org/package/2006/RelationshipTransform\">");
                        final Element transforms = XmlUtils.findChildElement(referenceElement, "Transforms");
                        final Element transform = XmlUtils.findChildElement(transforms, "Transform");
                        for (Element relRef : XmlUtils.childElements(transform)) {
                            String sourceId = relRef.getAttribute("SourceId");
                            text.append("<opc:RelationshipReference SourceId=\"").append(sourceId).append("\">").append("</opc:RelationshipReference>");
                        }
                        text.append("</Transform>"); // </Transform>

                        // <Transform>
                        text.append("<Transform Algorithm=\"").append(CanonicalizationMethod.INCLUSIVE).append("\">").append("</Transform>");
                        text.append("</Transforms>");
                        // </Transforms>

                        text.append("<DigestMethod Algorithm=\"").append(DigestMethod.SHA1).append("\">").append("</DigestMethod>");
                        text.append("<DigestValue>").append(digestValue.getTextContent()).append("</DigestValue>");
                        text.append("</Reference>");
                    }
                }

                text.append("</Manifest>");

                text.append("<SignatureProperties><SignatureProperty Id=\"idSignatureTime\" Target=\"#idPackageSignature\">");
                text.append("<SignatureTime xmlns=\"http://schemas.openxmlformats.org/package/2006/digital-signature\">");
                text.append("<Format>YYYY-MM-DDThh:mm:ss.sTZD</Format><Value>").append(signingTime).append("</Value>");
                text.append("</SignatureTime></SignatureProperty></SignatureProperties></Object>");

                // The origin part is empty and stored, so its size and CRC are both zero.
                ZipEntry zEntry = new ZipEntry("package/services/digital-signature/origin.psdsor");
                zEntry.setSize(0L);
                zEntry.setMethod(ZipEntry.STORED);
                zEntry.setCrc(0L);
                zipOutput.putNextEntry(zEntry);
                zipOutput.closeEntry();

                // write rels
                zEntry = new ZipEntry("package/services/digital-signature/_rels/origin.psdsor.rels");
                // The origin relationships point to the signature part named by GUID, using
                // signatureId as the relationship id.
                byte[] buffer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Type=\"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature\" Target=\"/package/services/digital-signature/xml-signature/" + GUID + ".psdsxs\" Id=\"" + signatureId + "\" /></Relationships>").getBytes(StandardCharsets.UTF_8);
                zEntry.setMethod(ZipEntry.DEFLATED);
                zEntry.setSize(buffer.length);
                zipOutput.putNextEntry(zEntry);
                zipOutput.write(buffer);
                zipOutput.closeEntry();

                // sign
                XMLSignature sig = signatureFactory.newXMLSignature(signedInfo, keyInfo);
                // Signing appends a Signature element under the skeleton root. Its SignedInfo,
                // SignatureValue and KeyInfo are then moved in front of the first Object, and the
                // wrapper is removed.
                final Element documentElement = document.getDocumentElement();
                sig.sign(new DOMSignContext(privateKey, documentElement));

                final Element signature = XmlUtils.findChildElement(documentElement, "Signature");
                final Element signedInfoElement = XmlUtils.findChildElement(signature, "SignedInfo");
                documentElement.insertBefore(signedInfoElement, docElement);
                final Element signatureValueElement = XmlUtils.findChildElement(signature, "SignatureValue");
                documentElement.insertBefore(signatureValueElement, docElement);

                // The office object Reference is added to SignedInfo after signing, so the value
                // from sign() does not cover it. The value is replaced below with one computed
                // over the full SignedInfo text.
                signedInfoElement.appendChild(document.importNode(signatureElement, true));
                final Element keyInfoElement = XmlUtils.findChildElement(signature, "KeyInfo");
                if ("RSA".equals(certificate.getPublicKey().getAlgorithm())) {
                    // Line breaks that the signature library puts into the base64 modulus and
                    // certificate text are removed.
                    Element modulusElement = XmlUtils.findChildElement(XmlUtils.findChildElement(XmlUtils.findChildElement(keyInfoElement, "KeyValue"), "RSAKeyValue"), "Modulus");
                    StringBuilder trimmer = new StringBuilder();
                    for (String line : Utils.splitOn(modulusElement.getTextContent(), '\n')) trimmer.append(line.trim());
                    modulusElement.setTextContent(trimmer.toString());
                }
                {
                    Element certElement = XmlUtils.findChildElement(XmlUtils.findChildElement(keyInfoElement, "X509Data"), "X509Certificate");
                    StringBuilder trimmer = new StringBuilder();
                    for (String line : Utils.splitOn(certElement.getTextContent(), '\n')) trimmer.append(line.trim());
                    certElement.setTextContent(trimmer.toString());
                }
                documentElement.insertBefore(keyInfoElement, docElement);
                documentElement.removeChild(signature);

                // The package object digest is recomputed from the hand-built Object text and
                // written into the first Reference of SignedInfo.
                digest.reset();
                String digestText = Utils.bytesToText(digest.digest(text.toString().getBytes(StandardCharsets.UTF_8)));
                XmlUtils.findChildElement(XmlUtils.findChildElement(signedInfoElement, "Reference"), "DigestValue").setTextContent(digestText);
                text.setLength(0);

                String algoID, algoName;
                // The signature algorithm follows the certificate's public key algorithm, RSA or
                // DSA. Any other algorithm throws.
                if ("RSA".equals(certificate.getPublicKey().getAlgorithm())) {
                    algoName = "SHA1withRSA";
                    algoID = SignatureMethod.RSA_SHA1;
                } else if ("DSA".equals(certificate.getPublicKey().getAlgorithm())) {
                    algoName = "SHA1withDSAinP1363Format";
                    algoID = SignatureMethod.DSA_SHA1;
                } else {
                    throw new CertificateException("Unsupported certificate: " + certificate.getPublicKey().getAlgorithm());
                }

                // SignedInfo is rebuilt as text in its serialized form and signed directly. Its
                // content must match the DOM SignedInfo element, so both carry the same two
                // references and digests.
                text.append("<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
                text.append("<CanonicalizationMethod Algorithm=\"").append(CanonicalizationMethod.INCLUSIVE).append("\">").append("</CanonicalizationMethod>");
                text.append("<SignatureMethod Algorithm=\"").append(algoID).append("\">").append("</SignatureMethod>");
                text.append("<Reference Type=\"http://www.w3.org/2000/09/xmldsig#Object\" URI=\"#idPackageObject\">");
                text.append("<DigestMethod Algorithm=\"").append(DigestMethod.SHA1).append("\">").append("</DigestMethod>");
                text.append("<DigestValue>").append(digestText).append("</DigestValue>");
                text.append("</Reference>");
                text.append("<Reference URI=\"#idOfficeObject\">");
                text.append("<DigestMethod Algorithm=\"").append(DigestMethod.SHA1).append("\">").append("</DigestMethod>");
                text.append("<DigestValue>").append("fJ3P4Mvrumn9QYcj6maMDPZp3XU=").append("</DigestValue>");
                text.append("</Reference>");
                text.append("</SignedInfo>");

                Signature newSign = Signature.getInstance(algoName);
                newSign.initSign(privateKey);
                newSign.update(text.toString().getBytes(StandardCharsets.UTF_8));
                // The recomputed value replaces the one produced by the XML signature library.
                signatureValueElement.setTextContent(Utils.bytesToText(newSign.sign()));

                // write
                contentBuffer.reset();
                // The finished signature document is serialized with the transformer passed in
                // from writeTo.
                transformer.transform(new DOMSource(document), new StreamResult(contentBuffer));

                // The signature part uses the default compression of ZipOutputStream. The size is
                // set from the buffer before the entry is opened.
                zEntry = new ZipEntry("package/services/digital-signature/xml-signature/" + GUID + ".psdsxs");
                zEntry.setSize(contentBuffer.size());
                zipOutput.putNextEntry(zEntry);
                zipOutput.write(contentBuffer.getBuffer(), 0, contentBuffer.size());
                zipOutput.closeEntry();
            }
        }
    }

    /**
     * A snapshot of one Override element's ContentType and PartName taken at construction. node is
     * kept so removePart can find the cache entry by identity.
     */
    public static final class ContentTypeOverride {
        public final String contentType;

        public final String partName;
        final XmlElement node;
        private String relativeName;

        /**
         * Drops the leading slash from partName and caches the result. Callers check
         * partName.isEmpty() first, because an empty name cannot be shortened.
         */
        public final String getRelativeName() {
            if (relativeName == null) {
                relativeName = partName.substring(1);
            }
            return relativeName;
        }

        public ContentTypeOverride(XmlElement node) {
            this.node = node;
            this.contentType = node.getAttributeValue(contentTypeAttribute);
            this.partName = node.getAttributeValue(partNameAttribute);
        }
    }

    /**
     * Shared empty result for parts without relationships; it must stay unmodified.
     */
    private static final ArrayList<XmlElement> noParts = new ArrayList<>(0);

    private static final InternedKey logName = InternedKey.of("log");

    /**
     * Throws any Throwable without wrapping it. RE is inferred as RuntimeException at call sites,
     * so checked exceptions pass without being declared. The return type lets callers write "throw
     * rethrow(e)", which never completes normally.
     */
    private static <RE extends Throwable> RuntimeException rethrow(Throwable thrown) throws RE {
        throw (RE) thrown;
    }

}
