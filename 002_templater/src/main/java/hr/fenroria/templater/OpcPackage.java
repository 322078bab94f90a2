/*
 * Loads a zipped Open Packaging package into memory and edits it. Each non-directory entry becomes
 * a TemplateSource in one parts list, and the parsed [Content_Types].xml document is edited
 * alongside that list. Callers can look up parts by name or content type, add, copy and remove
 * parts, add, retarget and remove relationships, and replace raster or SVG images. New part names
 * come from uniquePartName, which also registers an Override. New relationship ids come from
 * nextRelationshipId, which caches id sets per part in relationshipIds. writeTo streams the parts
 * back into a zip and, when given a certificate and key, feeds them to a SignatureListener such as
 * XmlSigner, which appends the signature entries last.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Array$;
import scala.Function0;
import scala.Function1;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.ArrayOps;
import scala.collection.mutable.ResizableArray;
import scala.math.Ordering;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.FloatRef;
import scala.runtime.ObjectRef;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;
import scala.sys.package$;
import scala.util.Try$;

/**
 * A mutable package held in memory. parts decides what writeTo emits: the add, copy and
 * relationship-creating methods append to it and removePart takes from it, while Override and
 * Default entries are edited on contentTypesDocument beside it.
 */
final class OpcPackage {
    /**
     * The Document taken from the [Content_Types].xml part in the constructor. Override and
     * Default elements are added to and removed from its root.
     */
    final Document contentTypesDocument;
    public final TransformerFactory transformerFactory;
    /**
     * Every non-directory zip entry in read order, followed by parts appended later. Lookups scan
     * it linearly and take the first match.
     */
    public final ArrayList<TemplateSource> parts;
    /**
     * One builder created in the constructor and shared by loading, parseXml, new relationships
     * documents and copied relationship documents.
     */
    public final DocumentBuilder documentBuilder;
    public final DocumentBuilderFactory documentBuilderFactory;

    /**
     * Relationship ids per source part name. nextRelationshipId fills an entry lazily from that
     * part's relationships, and createRelationshipElement adds to it. A part with no entry has not
     * been asked for an id yet.
     */
    private final HashMap<String, HashSet<String>> relationshipIds;

    /**
     * Builds the override list once, under the object lock. Each Override child of the Types root
     * is passed to a closure that holds the new list. The list is stored before the volatile flag
     * turns true, so a thread that reads true in getOverrides also sees the stored list.
     */
    private ArrayList<ContentOverride> loadOverrides() {
        synchronized (this) {
            if (!overridesLoaded) {
                final ArrayList<ContentOverride> overrides = new ArrayList<>();
                JavaCollectionOps.ListOps.INSTANCE.foreach(
                        TextUtil.identityList(DomUtil.NodeOps.childrenNamed(DocxXmlUtils.asNode(contentTypesDocument.getDocumentElement()), "Override")),
                        new CxClosure12(overrides));
                this.overrides = overrides;
                overridesLoaded = true;
            }
        }

        return overrides;
    }

    /**
     * Parses raw bytes with the package's shared DocumentBuilder. Any parse or I/O exception
     * leaves through sneakyThrow as it is, without being wrapped.
     */
    public final Document parseXml(final byte[] content) {
        try {
            return documentBuilder.parse(new ByteArrayInputStream(content));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Linear scan that stops at the first part whose name equals name, compared null-safely. It
     * returns None when nothing matches, including when parts is empty.
     */
    public final Option<TemplateSource> findPart(final String name) {
        Option<TemplateSource> result = Option$.MODULE$.<TemplateSource>empty();
        int i = 0;
        while (result.isEmpty() && i < parts.size()) {
            TemplateSource part = parts.get(i);
            if (part.name == null ? name == null : part.name.equals(name)) {
                result = new Some<>(part);
            }
            i++;
        }

        return result;
    }

    /**
     * Filled by loadOverrides and afterwards edited in place by addOverride and removePart,
     * together with their DOM changes.
     */
    private ArrayList<ContentOverride> overrides;
    private volatile boolean overridesLoaded;

    /**
     * The fast path reads the volatile flag without locking, so only callers arriving before the
     * first load finishes enter the synchronized loadOverrides.
     */
    public final ArrayList<ContentOverride> getOverrides() {
        if (overridesLoaded) {
            return overrides;
        } else {
            return loadOverrides();
        }
    }

    /**
     * Collects getExtension of every override whose ContentType is in the set, then filters parts
     * by those strings through a closure. getExtension is the PartName minus its first character,
     * so /word/document.xml contributes word/document.xml. Overrides with an empty PartName are
     * skipped, because substring(1) would throw on them. The result is a new list, and parts is
     * left unchanged.
     */
    public final ArrayList<TemplateSource> getPartsByContentTypes(final Set<String> contentTypes) {
        final HashSet<String> extensions = new HashSet<>();
        for (ContentOverride override : getOverrides()) {
            if (contentTypes.contains(override.contentType) && !override.partName.isEmpty()) {
                extensions.add(override.getExtension());
            }
        }

        return JavaCollectionOps.ListOps.INSTANCE
                .filter(TextUtil.identityList(parts), new CxClosure24(extensions));
    }

    /**
     * Walks parts in order, looking only at names under customXml/ that end in .xml and are not
     * under customXml/_rels/. For each one, a closure picks a relationship, and its Target is
     * resolved against the part name. The part qualifies when that target part exists, its root
     * carries ds:itemID, and the scanned part reports isTemplaterSettings. The first qualifying
     * part ends the loop and supplies its name and the tags read from its own document. Otherwise
     * the result is None with DocumentDefaults.defaultTags.
     */
    public final Tuple2<Option<String>, Tuple2<String, String>[]> findCustomXmlMapping() {
        final ObjectRef<Option<String>> mappingId = ObjectRef.create(Option$.MODULE$.<String>empty());
        final ObjectRef<Tuple2<String, String>[]> defaultTags = ObjectRef.create(DocumentDefaults.INSTANCE.defaultTags);
        int i = 0;
        while (mappingId.elem.isEmpty() && i < parts.size()) {
            TemplateSource part = parts.get(i);
            if (part.name.startsWith("customXml/") && !part.name.startsWith("customXml/_rels/") && part.name.endsWith(".xml")) {
                Option<Element> customItemRelData = getRelationships(part.name).find(new CxClosure26());
                if (!customItemRelData.isEmpty()) {
                    Option<TemplateSource> customItem = findPart(DocxUtils.resolve(part.name, customItemRelData.get().getAttribute("Target")));
                    if (customItem instanceof Some && ((Some<TemplateSource>) customItem).x().getRootElement().hasAttribute("ds:itemID")) {
                        if (part.isTemplaterSettings()) {
                            mappingId.elem = new Some<>(part.name);
                            defaultTags.elem = DocxXmlUtils.defaultTags(part.getDocument());
                        }
                    }
                }
            }
            i++;
        }

        return new Tuple2<>(mappingId.elem, defaultTags.elem);
    }

    /**
     * Wraps the one content type in an immutable Scala Set and delegates, so the same override
     * filtering applies.
     */
    public final ArrayList<TemplateSource> getPartsByContentType(final String contentType) {
        return getPartsByContentTypes((Set) Predef$.MODULE$.Set().apply(Predef$.MODULE$.wrapRefArray(new String[]{contentType})));
    }

    /**
     * Picks the main document string in three steps. First comes the first override accepted by
     * ContentEntryNameMatcher on the requested word, then the first accepted by
     * ContentEntryNameMatcher2 on the alternative word, and otherwise mainDocExt as given. A
     * matched override with an empty PartName also falls back to mainDocExt. The chosen string
     * goes to a part-matching closure. When no part matches, sys.error throws a RuntimeException
     * whose message reads the value held by the notFound closure.
     */
    public final TemplateSource getMainPart(final String requestedContentTypeWord, final String alternativeContentTypeWord, final String mainDocExt) {
        try {
            final Option<ContentOverride> requestedOverride = JavaCollectionOps.CollectionOps
                    .find(TextUtil.identityCollection(getOverrides()), new ContentEntryNameMatcher(requestedContentTypeWord));
            final ObjectRef<String> mainDocExtension = ObjectRef.create(mainDocExt);
            if (requestedOverride.isDefined()) {
                mainDocExtension.elem = (requestedOverride.get().partName.isEmpty()) ? mainDocExt : requestedOverride.get().getExtension();
            } else {
                final Option<ContentOverride> alternativeOverride = JavaCollectionOps.CollectionOps
                        .find(TextUtil.identityCollection(getOverrides()), new ContentEntryNameMatcher2(alternativeContentTypeWord));
                if (alternativeOverride.isDefined()) {
                    mainDocExtension.elem = (alternativeOverride.get().partName.isEmpty()) ? mainDocExt : alternativeOverride.get().getExtension();
                }
            }

            final Option<TemplateSource> mainPart = JavaCollectionOps.CollectionOps
                    .find(TextUtil.identityCollection(parts), new CxClosure19(mainDocExtension));
            final CxClosure20 notFound = new CxClosure20(mainDocExtension);
            if (!mainPart.isEmpty()) {
                return mainPart.get();
            }

            throw package$.MODULE$.error(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unable to find main document (eg: ", ")"}))
                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{(String) notFound.documentPath.elem})));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * With no parts, output is only closed and no zip is written. Otherwise parts go out through
     * one Transformer and one reused buffer, both handed with the optional listener to the
     * per-part closure. onFinish runs after the part loop and before zip.close, so the signature
     * entries come last in the archive. Closing the ZipOutputStream also closes output, and that
     * same closed stream is returned.
     */
    public final OutputStream writeTo(final OutputStream output, final Option<Tuple2<X509Certificate, PrivateKey>> signature) {
        try {
            if (parts.isEmpty()) {
                output.close();
                return output;
            }

            final ZipOutputStream zip = new ZipOutputStream(output);
            final Transformer transformer = transformerFactory.newTransformer();
            final Option<SignatureListener> listener;
            // prepareSignature gets this package and the open zip before any part is written, so
            // the listener exists before the first part is handed out.
            if (!signature.isEmpty()) {
                Tuple2<X509Certificate, PrivateKey> info = signature.get();
                listener = new Some<SignatureListener>(SignatureBuilder.prepareSignature(this, zip, info._1(), info._2()));
            }
            else {
                listener = Option$.MODULE$.<SignatureListener>empty();
            }

            // One growable buffer reused for all parts. getBuffer exposes the internal array, so
            // readers must use the size the stream reports, not the array length.
            final ExposedByteArrayStream buffer = new ExposedByteArrayStream();
            JavaCollectionOps.ListOps.INSTANCE
                    .foreach(TextUtil.identityList(parts), new CxClosure36(zip, transformer, listener, buffer));

            final CxClosure37 transformerHolder = new CxClosure37(transformer);
            if (!listener.isEmpty()) {
                listener.get().onFinish(transformerHolder.transformer);
            }

            zip.close();
            return output;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Adds a Default mapping only when no existing Default is accepted by the closure built from
     * extension, so repeated calls with one extension add one element. With no Default yet, the
     * new element is placed before the first child element of Types. Otherwise it is placed next
     * to the last existing Default through insertElementBefore. The cached override list is not
     * touched.
     */
    public final void addDefaultContentType(final String extension, final String contentType) {
        final Element typesNode = contentTypesDocument.getDocumentElement();
        final ArrayList<Element> existingDefaults = DomUtil.NodeOps
                .childrenNamed(DocxXmlUtils.asNode(typesNode), "Default");
        final boolean exists = JavaCollectionOps.ListOps.INSTANCE
                .exists(TextUtil.identityList(existingDefaults), new CxClosure2(extension));

        if (!exists) {
            final Element defaultNode = contentTypesDocument.createElement("Default");
            defaultNode.setAttribute("Extension", extension);
            defaultNode.setAttribute("ContentType", contentType);
            if (existingDefaults.isEmpty()) {
                ArrayList<Element> childElements = DomUtil.NodeOps
                        .childElements(DocxXmlUtils.asNode(typesNode));
                typesNode.insertBefore(defaultNode, JavaCollectionOps.ListOps.INSTANCE.head(TextUtil.identityList(childElements)));
            }
            else {
                DomUtil.NodeOps
                        .insertElementBefore(DocxXmlUtils.asNode(existingDefaults.get(existingDefaults.size() - 1)), defaultNode);
            }
        }
    }

    /**
     * Creates an Override carrying PartName and ContentType and puts it in front of the last child
     * element of the Types root, so it never ends up as the final element.
     */
    private void addOverride(final String contentName, final String contentType) {
        final ArrayList<ContentOverride> loadedOverrides = getOverrides();
        final Element typesNode = contentTypesDocument.getDocumentElement();
        final ArrayList<Element> childElements = DomUtil.NodeOps
                .childElements(DocxXmlUtils.asNode(typesNode));
        final Element lastChild = JavaCollectionOps.ListOps.INSTANCE.last(TextUtil.identityList(childElements));
        final Element overrideNode = contentTypesDocument.createElement("Override");
        overrideNode.setAttribute("ContentType", contentType);
        overrideNode.setAttribute("PartName", contentName);
        DomUtil.NodeOps
                .insertElementBefore(DocxXmlUtils.asNode(lastChild), overrideNode);

        // The list was loaded from the DOM before the new element was inserted, so this add
        // lists it exactly once.
        loadedOverrides.add(new ContentOverride(overrideNode));
    }

    /**
     * Maps the part name to its _rels name and returns the first part the closure built from that
     * name accepts. No part is created here.
     */
    public final Option<TemplateSource> findRelationshipsPart(final String partName) {
        final String relationshipPartName = getRelationshipsPartName(partName);
        return JavaCollectionOps.CollectionOps
                .find(TextUtil.identityCollection(parts), new CxClosure25(relationshipPartName));
    }

    /**
     * Deferred creator used by getOrCreateRelationshipsPart. apply builds an empty, standalone
     * Relationships document, wraps it under the _rels name of the captured part name, and appends
     * it to parts, so each apply call adds one more part.
     */
    private final class RelationshipsFactory extends AbstractFunction0<TemplateSource> implements Serializable {
        private final String name;

        private RelationshipsFactory(String name) {
            this.name = name;
        }

        @Override
        public final TemplateSource apply() {
            final String relationshipPartName = getRelationshipsPartName(name);
            final Document relationshipsXml = documentBuilder.newDocument();
            relationshipsXml.setXmlStandalone(true);
            final Element relationshipsElement = relationshipsXml.createElement("Relationships");
            relationshipsXml.appendChild(relationshipsElement);
            // The namespace is set as a plain attribute. Relationship elements later made with
            // createElement therefore have no namespace in the DOM, and only the serialized text
            // carries it.
            relationshipsElement.setAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
            final TemplateSource relationshipsPart = TemplateSource.createEmpty(relationshipsXml, relationshipPartName);

            parts.add(relationshipsPart);
            return relationshipsPart;
        }
    }

    /**
     * Returns the existing _rels part when there is one. The factory is built on every call, but
     * apply runs only on a miss, so a call creates at most one relationships part.
     */
    public final TemplateSource getOrCreateRelationshipsPart(final String partName) {
        final Option<TemplateSource> existing = findRelationshipsPart(partName);
        final Function0<TemplateSource> factory = new RelationshipsFactory(partName);

        return !existing.isEmpty() ? existing.get() : factory.apply();
    }

    /**
     * Reserves the next free id for partName, then writes a Relationship whose Target is the
     * target part name with a slash in front. For example, word/media/image3.png becomes
     * /word/media/image3.png. Callers store the returned id in attributes such as r:embed.
     */
    public final String addRelationship(final String partName, final String type, final TemplateSource targetPart) {
        final String relationshipId = nextRelationshipId(partName);
        createRelationshipElement(partName, type, new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"/", ""}))
                .s(Predef$.MODULE$.genericWrapArray(new Object[]{targetPart.name})), relationshipId);
        return relationshipId;
    }

    /**
     * On first use for a part, the id set is seeded by passing each existing Relationship element
     * to a closure that holds the set, and the set is cached. Candidates start at rIdN with N as
     * the set size plus one and go up until one is unused; the winner joins the set so later calls
     * skip it. For example, {rId1, rId2, rId5} has size 3, so rId4 is tried and taken. {rId1,
     * rId3} has size 2, so rId3 is tried, found, and rId4 is returned.
     */
    public final String nextRelationshipId(final String partName) {
        final ObjectRef<HashSet<String>> ids = ObjectRef.create(relationshipIds.get(partName));
        if (ids.elem == null) {
            ids.elem = new HashSet<>();
            getRelationships(partName)
                    .foreach(new CxClosure13(ids));
            relationshipIds.put(partName, ids.elem);
        }

        int i = 1;
        String relationshipId;
        do {
            relationshipId = new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"rId", ""}))
                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(ids.elem.size() + i)}));
            i++;
        } while (ids.elem.contains(relationshipId));

        ids.elem.add(relationshipId);
        return relationshipId;
    }

    /**
     * Records the id in the cached set only when a set already exists for partName. Without one,
     * the next nextRelationshipId call seeds from the relationship elements, which by then include
     * this one. The _rels part is created on demand, the Relationship is appended as the last
     * child of its root, and the id is written as given.
     */
    public final Element createRelationshipElement(final String partName, final String type, final String targetPath, final String relationshipId) {
        final HashSet<String> ids = relationshipIds.get(partName);
        if (ids != null) {
            ids.add(relationshipId);
        }

        final Document relationshipsXml = getOrCreateRelationshipsPart(partName).getDocument();
        final Element relationshipNode = relationshipsXml.createElement("Relationship");
        relationshipsXml.getDocumentElement().appendChild(relationshipNode);
        relationshipNode.setAttribute("Type", type);
        relationshipNode.setAttribute("Target", targetPath);
        relationshipNode.setAttribute("Id", relationshipId);
        return relationshipNode;
    }

    /**
     * Copies the child elements of the _rels root into a buffer, so later DOM edits are not
     * reflected in the result. A part without a _rels part gets an empty immutable list.
     */
    public final Seq<Element> getRelationships(final String partName) {
        final Seq<Element> rels;
        final Option<TemplateSource> relPart = findRelationshipsPart(partName);
        if (relPart instanceof Some) {
            final Some<TemplateSource> some = (Some<TemplateSource>) relPart;
            rels = (Seq<Element>) JavaCollectionOps.ListOps.INSTANCE
                    .toArrayBuffer(TextUtil.identityList(DomUtil.NodeOps
                            .childElements(DocxXmlUtils.asNode(some.x().getRootElement()))));
        }
        else {
            rels = (Seq) Nil$.MODULE$;
        }

        return rels;
    }

    /**
     * Finds the _rels part of part, then walks its root's child nodes, skipping non-elements,
     * until an element whose Id equals id turns up. Only that first match gets its Target
     * rewritten, and with no _rels part nothing changes. getAttribute returns an empty string for
     * an absent attribute, so an element without an Id matches only an empty id.
     */
    public final void setRelationshipTarget(final TemplateSource part, final String id, final String target) {
        final String relationshipPartName = getRelationshipsPartName(part.name);
        final Option<TemplateSource> relsPart = JavaCollectionOps.CollectionOps
                .find(TextUtil.identityCollection(parts), new CxClosure10(relationshipPartName));
        final IdHolder2 idHolder = new IdHolder2(id, target);
        if (!relsPart.isEmpty()) {
            final Node relsRoot = relsPart.get().getRootElement();
            // first child element with the requested Id
            Element existingRelationship = null;
            for (Node child = relsRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!ElementUtil.isEmpty(existingRelationship)) {
                    break;
                }
                if (child instanceof Element) {
                    final Element candidate = (Element) child;
                    final String candidateId = candidate.getAttribute("Id");
                    if (candidateId == null ? idHolder.id == null : candidateId.equals(idHolder.id)) {
                        existingRelationship = candidate;
                    }
                }
            }
            if (ElementUtil.isPresent(existingRelationship)) {
                existingRelationship.setAttribute("Target", idHolder.target);
            }
        }
    }

    /**
     * Runs the same scan as setRelationshipTarget, but the element test is the matcher built
     * around id, and the first accepted element is returned. Option.apply turns a null result into
     * None, so a missing _rels part and a missing id both give None.
     */
    public final Option<Element> findRelationship(final TemplateSource part, final String id) {
        final String relationshipPartName = getRelationshipsPartName(part.name);
        final Option<TemplateSource> relsPart = JavaCollectionOps.CollectionOps
                .find(TextUtil.identityCollection(parts), new CxClosure21(relationshipPartName));
        final CxClosure22 idMatcher = new CxClosure22(id);
        if (!relsPart.isEmpty()) {
            final Node relsRoot = relsPart.get().getRootElement();
            final CxClosure elementMatcher = new CxClosure(idMatcher);
            // first child element accepted by the matcher
            Element relationship = null;
            for (Node child = relsRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!ElementUtil.isEmpty(relationship)) {
                    break;
                }
                if (child instanceof Element) {
                    final Element candidate = (Element) child;
                    if (elementMatcher.matches(candidate)) {
                        relationship = candidate;
                    }
                }
            }
            return Option$.MODULE$.apply(relationship);
        }

        return Option$.MODULE$.<Element>empty();
    }

    /**
     * Removes only the first child element of the _rels root whose Id equals id. The _rels part
     * stays even when it becomes empty. relationshipIds keeps the removed id, so
     * nextRelationshipId will not hand it out again while this package lives.
     */
    public final void removeRelationship(final TemplateSource part, final String id) {
        final String relationshipPartName = getRelationshipsPartName(part.name);
        final Option<TemplateSource> relsPart = JavaCollectionOps.CollectionOps
                .find(TextUtil.identityCollection(parts), new CxClosure15(relationshipPartName));
        final IdHolder idHolder = new IdHolder(id);
        if (!relsPart.isEmpty()) {
            final TemplateSource templateSource = relsPart.get();
            final Node relsRoot = templateSource.getRootElement();
            // first child element with the requested Id
            Element relationship = null;
            for (Node child = relsRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!ElementUtil.isEmpty(relationship)) {
                    break;
                }
                if (child instanceof Element) {
                    final Element candidate = (Element) child;
                    final String candidateId = candidate.getAttribute("Id");
                    if (candidateId == null ? idHolder.id == null : candidateId.equals(idHolder.id)) {
                        relationship = candidate;
                    }
                }
            }
            if (ElementUtil.isPresent(relationship)) {
                templateSource.getRootElement().removeChild(relationship);
            }
        }
    }

    /**
     * Drops the part from parts, then looks for the Override whose PartName is the part name with
     * a leading slash. If found, that Override leaves both the cached list and the DOM, and the
     * part's _rels part, if any, leaves parts together with its own Override. The _rels cleanup
     * happens only on this path. Without a matching Override, an IllegalArgumentException names
     * the part.
     */
    public final void removePart(final TemplateSource part) {
        parts.remove(part);
        final String overridePartName = new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"/", ""}))
                .s(Predef$.MODULE$.genericWrapArray(new Object[]{part.name}));
        final Element overrideElement = DomUtil.NodeOps.findFirstChild(DocxXmlUtils.asNode(contentTypesDocument.getDocumentElement()), new PartNameMatcher(overridePartName));
        if (ElementUtil.isPresent(overrideElement)) {
            // A fresh ContentOverride removes the listed entry because ContentOverride equality
            // compares only the wrapped elements.
            getOverrides().remove(new ContentOverride(ElementUtil.same(overrideElement)));
            contentTypesDocument.getDocumentElement().removeChild(ElementUtil.same(overrideElement));

            final Option<TemplateSource> relsPart = findRelationshipsPart(part.name);
            if (relsPart instanceof Some) {
                final TemplateSource relsTemplate = ((Some<TemplateSource>) relsPart).x();
                parts.remove(relsTemplate);

                final String relOverridePartName = new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"/", ""}))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{relsTemplate.name}));
                final Element relOverrideElement = DomUtil.NodeOps.findFirstChild(DocxXmlUtils.asNode(contentTypesDocument.getDocumentElement()), new PartNameMatcher2(relOverridePartName));
                if (ElementUtil.isPresent(relOverrideElement)) {
                    getOverrides().remove(new ContentOverride(ElementUtil.same(relOverrideElement)));
                    contentTypesDocument.getDocumentElement().removeChild(ElementUtil.same(relOverrideElement));
                }
            }
        }
        else {
            throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't remove part ", ""}))
                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{part.name})));
        }
    }

    /**
     * The copy is named by uniquePartName with partPrefix/nodeName as the stem, defaultExtension
     * as the Override content type and sourcePart.directory as the name suffix, which also
     * registers the Override. If the source has a _rels part, its root is deep-imported into a
     * fresh document with the same standalone flag and XML version, and stored under the copy's
     * _rels name. The copy therefore keeps the same relationship ids and targets. The _rels copy
     * is appended to parts before the copied part.
     */
    public final TemplateSource copyPart(final String partPrefix, final String nodeName, final String defaultExtension, final TemplateSource sourcePart) {
        TemplateSource newPart = null;
        final String newPartName = uniquePartName(new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"", "/", ""}))
                .s(Predef$.MODULE$.genericWrapArray(new Object[]{partPrefix, nodeName})), defaultExtension, sourcePart.directory);
        final String sourceRelationshipPartName = getRelationshipsPartName(sourcePart.name);
        final Option<TemplateSource> sourceRelationshipPart = JavaCollectionOps.CollectionOps
                .find(TextUtil.identityCollection(parts), new CxClosure14(sourceRelationshipPartName));

        if (!sourceRelationshipPart.isEmpty()) {
            final TemplateSource srcRelPart = sourceRelationshipPart.get();
            final Document sourceRelationshipXml = srcRelPart.getDocument();
            final Document newRelationshipXml = documentBuilder.newDocument();
            newRelationshipXml.setXmlStandalone(sourceRelationshipXml.getXmlStandalone());
            newRelationshipXml.setXmlVersion(sourceRelationshipXml.getXmlVersion());
            // importNode with deep true copies the whole relationship list into the new document,
            // so later edits to either _rels part leave the other alone.
            newRelationshipXml.appendChild(newRelationshipXml.importNode(sourceRelationshipXml.getDocumentElement(), true));

            final String newRelationshipName = getRelationshipsPartName(newPartName);
            parts.add(TemplateSource.createEmpty(newRelationshipXml, newRelationshipName));
        }

        final boolean valid = sourcePart.hasDocument();
        if (valid) {
            final Document sourceXml = sourcePart.getDocument();
            // A deep clone of the whole Document, so the copy's tree shares no nodes with the
            // source.
            final Document newXml = (Document)sourceXml.cloneNode(true);
            newXml.setXmlStandalone(true);
            newPart = TemplateSource.createEmpty(newXml, newPartName);
        }
        else {
            // Parts without a DOM are copied as a cloned byte array, so edits to one array do not
            // show in the other.
            newPart = TemplateSource.fromBytesOnly(newPartName, sourcePart.content.clone());
        }

        parts.add(newPart);
        return newPart;
    }

    /**
     * Registers an Override under a unique name ending in .xml, with partSuffix as its content
     * type. It then marks the document standalone and appends it to parts as a new part.
     */
    public final TemplateSource addXmlPart(String partPrefix, final String partSuffix, final Document xml) {
        final String newPartName = uniquePartName(partPrefix, partSuffix, ".xml");
        xml.setXmlStandalone(true);
        final TemplateSource newPart = TemplateSource.createEmpty(xml, newPartName);
        parts.add(newPart);
        return newPart;
    }

    /**
     * Like addXmlPart, but for raw bytes: partSuffix becomes the Override content type and
     * defaultExtension the name suffix.
     */
    public final TemplateSource addBinaryPart(String partPrefix, final String partSuffix, final byte[] content, final String defaultExtension) {
        final String newPartName = uniquePartName(partPrefix, partSuffix, defaultExtension);
        final TemplateSource newPart = TemplateSource.fromBytesOnly(newPartName, content);
        parts.add(newPart);
        return newPart;
    }

    /**
     * Result of addSvgImage: the new SVG part with its width and height in EMU. hashCode mixes
     * only part, width and height, while equality also needs the same enclosing package, so equal
     * values still hash alike.
     */
    public final class SvgInfo implements Product, Serializable {
        public final TemplateSource part;
        public final long width;
        public final long height;
        private OpcPackage owner;

        public SvgInfo(TemplateSource part, long width, long height) {
            this.part = part;
            this.width = width;
            this.height = height;
            owner = OpcPackage.this;
            Product$class.$init$(this);
        }

        public final String productPrefix() {
            return "SvgInfo";
        }

        public final int productArity() {
            return 3;
        }

        public final Object productElement(int index) {
            switch (index) {
                case 0:
                    return part;
                case 1:
                    return BoxesRunTime.boxToLong(width);
                case 2:
                    return BoxesRunTime.boxToLong(height);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof SvgInfo;
        }

        @Override
        public final int hashCode() {
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(-889275714, Statics.anyHash(part)),
                    Statics.longHash(width)), Statics.longHash(height)), 3);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                // owner is compared by reference, so infos from two different packages are never
                // equal, even with equal fields.
                if (other instanceof SvgInfo && ((SvgInfo) other).owner == owner) {
                    SvgInfo that = (SvgInfo) other;
                    TemplateSource thisPart = part;
                    TemplateSource thatPart = that.part;
                    if ((thisPart == null ? thatPart == null : thisPart.equals(thatPart)) && width == that.width
                            && height == that.height && that.canEqual(this)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Adds a standalone SVG image part and returns its size in EMU. The size comes from the root
     * width and height, else from viewBox, else a 200 by 150 default. Sizes counted as points and
     * wider than 630 are scaled down, keeping the aspect ratio. The svg Default is ensured, and
     * the part gets an Override with type image/svg+xml. No relationship is added, so callers link
     * the returned part themselves.
     */
    public final SvgInfo addSvgImage(final String slideFolderRelsPart, final Document document) {
        final String widthStr = document.getDocumentElement().getAttribute("width").toLowerCase();
        final String heightStr = document.getDocumentElement().getAttribute("height").toLowerCase();
        final Attr viewBox = document.getDocumentElement().getAttributeNode("viewBox");
        final FloatRef width = FloatRef.create(-1);
        final FloatRef height = FloatRef.create(-1);
        boolean points = false;
        // Both attributes must be non-empty, since getAttribute gives an empty string when one is
        // absent. A lowercased value like 120pt becomes 120 and sets points, 120px becomes 120,
        // and a bare 120 is parsed as is. Parsing runs inside Try, so a failure leaves that side
        // at -1.
        if (!widthStr.isEmpty() && !heightStr.isEmpty()) {
            points = widthStr.endsWith("pt");
            final String parsedWidth = widthStr.endsWith("pt") || widthStr.endsWith("px") ? widthStr.substring(0, widthStr.length() - 2) : widthStr;
            final String parsedHeight = heightStr.endsWith("pt") || heightStr.endsWith("px") ? heightStr.substring(0, heightStr.length() - 2) : heightStr;
            Try$.MODULE$.apply(new CxClosure28(parsedWidth)).foreach(new CxClosure29(width));
            Try$.MODULE$.apply(new CxClosure30(parsedHeight)).foreach(new CxClosure31(height));
        }

        // viewBox fills only sides that are still negative. It must split on single spaces into
        // exactly four tokens, so comma-separated or doubly spaced values are ignored. Any usable
        // viewBox marks the size as points.
        if (viewBox != null && (width.elem < 0 || height.elem < 0)) {
            final String[] viewBoxParts = new StringOps(viewBox.getValue()).split(' ');
            if (viewBoxParts.length == 4) {
                points = true;
                if (width.elem < 0) {
                    Try$.MODULE$.apply(new CxClosure32(viewBoxParts)).foreach(new CxClosure33(width));
                }

                if (height.elem < 0) {
                    Try$.MODULE$.apply(new CxClosure34(viewBoxParts)).foreach(new CxClosure35(height));
                }
            }
        }

        // Example: 1260 by 400 points gives a ratio of 2, so the size becomes 630 by 200. Sizes
        // not marked as points, and sizes with an unknown height, are not scaled.
        final float maxWidth = 630;
        if (points && width.elem > maxWidth && height.elem > 0) {
            final float ratio = width.elem / maxWidth;
            width.elem = maxWidth;
            height.elem = height.elem / ratio;
        }

        // If either side is still unknown, both are replaced, so a known width without a height is
        // dropped.
        if (width.elem < 0 || height.elem < 0) {
            width.elem = 200;
            height.elem = 150;
        }

        // Conversion numbers for the return value: each unit is multiplied by 914400 and divided
        // by 96, so the 200 by 150 default becomes 1905000 by 1428750 EMU.
        final String contentTypeSvg = "image/svg+xml";
        addDefaultContentType("svg", new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {contentTypeSvg})).s((Seq) Nil$.MODULE$));
        // slideFolderRelsPart is the name stem and image/svg+xml the Override type. The bytes come
        // from serialize, without an XML declaration.
        final TemplateSource svgPart = TemplateSource.fromBytesOnly(uniquePartName(slideFolderRelsPart, contentTypeSvg, ".svg"), serialize(document));
        parts.add(svgPart);
        // pixels (96 dpi) to EMU
        return new SvgInfo(svgPart, (long) (width.elem * 914400.0F / 96.0F), (long) (height.elem * 914400.0F / 96.0F));
    }

    /**
     * Turns a DOM into bytes with a fresh Transformer from the shared factory, leaving out the XML
     * declaration. An interrupted thread stops before serializing with InterruptedException. A
     * failed transform is wrapped in an IllegalArgumentException with a classpath hint. Both leave
     * through sneakyThrow.
     */
    private byte[] serialize(final Document document) {
        try {
            final Transformer imagePartTransformer = transformerFactory.newTransformer();
            imagePartTransformer.setOutputProperty("omit-xml-declaration", "yes");
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Current thread has been interrupted");
            }

            final ByteArrayOutputStream imagePartContent = new ByteArrayOutputStream();
            try {
                imagePartTransformer.transform(new DOMSource(document), new StreamResult(imagePartContent));
            } catch (Throwable t) {
                throw new IllegalArgumentException("Unable to convert provided svg document into text.\n" +
                        "Most likely there is a classpath XML issue.\n" +
                        "Try using Java default XML parser", t);
            }

            return imagePartContent.toByteArray();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A closure holding nodeName, fileExtension and partIds fills the set from parts. Names of the
     * form nodeName + number + fileExtension are then tried from the set size plus one upward,
     * until one is not in the set. For example, the stem ppt/media/image with .png and a two-name
     * set tries ppt/media/image3.png first. The Override for /name is added at once, before any
     * part exists under that name, so callers add the part right after.
     */
    private String uniquePartName(final String nodeName, final String contentType, final String fileExtension) {
        final HashSet<String> partIds = new HashSet<>();
        JavaCollectionOps.ListOps.INSTANCE
                .foreach(TextUtil.identityList(parts), new CxClosure27(nodeName, fileExtension, partIds));
        int partIdNumber = partIds.size();
        String partName;
        do {
            partIdNumber++;
            partName = new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"", "", "", ""}))
                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{nodeName, BoxesRunTime.boxToInteger(partIdNumber), fileExtension}));
        } while (partIds.contains(partName));

        addOverride(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"/", ""}))
                .s(Predef$.MODULE$.genericWrapArray(new Object[]{partName})), contentType);
        return partName;
    }

    /**
     * Inserts _rels/ after the last slash and appends .rels. For word/document.xml the last slash
     * is at index 4, so the prefix is word/ and the result is word/_rels/document.xml.rels. A name
     * without a slash has an empty prefix: [Content_Types].xml gives
     * _rels/[Content_Types].xml.rels, and an empty name gives _rels/.rels.
     */
    public static String getRelationshipsPartName(final String partName) {
        final int nodeNameEnd = partName.lastIndexOf('/') + 1;
        final String nodeName = partName.substring(nodeNameEnd);
        return new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"", "_rels/", ".rels"}))
                .s(Predef$.MODULE$.genericWrapArray(new Object[]{partName.substring(0, nodeNameEnd), nodeName}));
    }

    /**
     * Takes the first element getElementsByName returns for the selector under blipContainer and
     * yields its r:embed attribute node. getAttributeNode returns null when the attribute is
     * absent, and Option.apply turns that into None, as it does when no element is found.
     */
    private static Option<Attr> findBlipEmbed(final Element blipContainer, final String nodeSelector) {
        final ArrayList<Element> filePathLinks = DocxXmlUtils.INSTANCE.getElementsByName(blipContainer, nodeSelector);
        if (filePathLinks.isEmpty()) {
            return Option$.MODULE$.<Attr>empty();
        }

        return Option$.MODULE$.apply(filePathLinks.get(0).getAttributeNode("r:embed"));
    }

    /**
     * Refuses containers holding an asvg:svgBlip, as its error message says, because those go
     * through replaceSvgImage. Otherwise the r:embed of the first a:blip is pointed at a new image
     * part through setImagePart. Without that attribute, sys.error reports the container element.
     * The old image part and relationship stay in the package.
     */
    public final void replaceImage(final String slideFolderName, final String slideFileName, final Element imageContainerElement, final ImageInfo imageInfo) {
        try {
            if (findBlipEmbed(imageContainerElement, "asvg:svgBlip").isDefined()) {
                throw package$.MODULE$.error("Can't replace SVG image with non SVG image. Please send in Document instead");
            }

            final Option<Attr> blipEmbed = findBlipEmbed(imageContainerElement, "a:blip");
            final ImageRelationshipNotFound missingRelationship = new ImageRelationshipNotFound(imageContainerElement);
            if (!blipEmbed.isEmpty()) {
                setImagePart(slideFolderName, slideFileName, imageInfo, blipEmbed.get());
            }
            else {
                throw package$.MODULE$.error(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Image relationship not found for: ", ""}))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{missingRelationship.element})));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The container must hold an asvg:svgBlip, and both embed attributes are looked up before
     * anything changes. The serialized SVG becomes a new part under slideFolderName/image with
     * type image/svg+xml and suffix .svg, and its new relationship id replaces the svgBlip embed.
     * When an a:blip embed also exists, the provider is asked for a raster fallback for the same
     * document; None leaves that embed as it was.
     */
    public final void replaceSvgImage(final String slideFolderName, final String slideFileName, final Element svgImageContainerElement, final Document imageDocument, final Function1<Document, Option<ImageInfo>> backupImageProvider) {
        try {
            final Option<Attr> svgBlipEmbed = findBlipEmbed(svgImageContainerElement, "asvg:svgBlip");
            if (!svgBlipEmbed.isEmpty()) {
                final Option<Attr> imageBlipEmbed = findBlipEmbed(svgImageContainerElement, "a:blip");
                final String relationshipIdName = new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"", "/image"}))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{slideFolderName}));
                final String svgContentType = "image/svg+xml";
                final TemplateSource svgPart = addBinaryPart(relationshipIdName,
                        new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{svgContentType})).s((Seq) Nil$.MODULE$),
                        serialize(imageDocument),
                        new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{".svg"})).s((Seq) Nil$.MODULE$));
                svgBlipEmbed.get().setValue(addRelationship(slideFileName, DocxUtils.IMAGE_REL_TYPE, svgPart));

                if (imageBlipEmbed.isDefined()) {
                    final Option<ImageInfo> backupImage = backupImageProvider.apply(imageDocument);
                    if (!backupImage.isEmpty()) {
                        setImagePart(slideFolderName, slideFileName, backupImage.get(), imageBlipEmbed.get());
                    }
                }
            }
            else {
                throw package$.MODULE$.error("Can't replace non SVG image with SVG image. Please send in ImageInfo instead");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Stores the image bytes as a new part named slideFolderName/image plus a number and
     * .extension, with Override type image/extension. For example, png under ppt/slides can give
     * ppt/slides/image4.png with type image/png. A new relationship from slideFileName to it gets
     * the next free id, which becomes the attribute value. The previous relationship and image
     * part are not removed.
     */
    private void setImagePart(final String slideFolderName, final String slideFileName, final ImageInfo imageInfo, final Attr imageBlipEmbed) {
        final String relationshipIdName = new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"", "/image"}))
                .s(Predef$.MODULE$.genericWrapArray(new Object[]{slideFolderName}));

        final TemplateSource imagePart = addBinaryPart(relationshipIdName,
                new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"image/", ""}))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{imageInfo.extension})),
                imageInfo.content,
                new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{".", ""}))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{imageInfo.extension})));
        imageBlipEmbed.setValue(addRelationship(slideFileName, DocxUtils.IMAGE_REL_TYPE, imagePart));
    }

    /**
     * Reads the whole archive eagerly. The factories are stored, one DocumentBuilder is created
     * for the package, and every non-directory entry becomes a TemplateSource in zip order under
     * its entry name. parts is assigned only after all entries are read, and [Content_Types].xml
     * must be among them. The relationship-id cache starts empty and is filled per part on demand.
     */
    public OpcPackage(final InputStream input, final DocumentBuilderFactory documentBuilderFactory, final TransformerFactory transformerFactory) {
        try {
            this.documentBuilderFactory = documentBuilderFactory;
            this.transformerFactory = transformerFactory;
            this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
            final ZipInputStream zip = new ZipInputStream(input);
            ZipEntry entry;
            final ArrayList<TemplateSource> parts = new ArrayList<>();
            try {
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                final byte[] content = TextUtil.readStreamLimited(zip, entry.getSize());
                final String partNameLower = entry.getName().toLowerCase();
                // The parsing choice uses the lowercased name, so Foo.XML is parsed too. .rels,
                // .xml and .vml entries become DOM-backed parts that also keep their original
                // bytes, and anything else is kept as bytes only. One malformed XML entry aborts
                // the whole load.
                if (partNameLower.endsWith(".rels") || partNameLower.endsWith(".xml")
                        || partNameLower.endsWith(".vml")) {
                    final Document xml = documentBuilder.parse(new ByteArrayInputStream(content));
                    final TemplateSource newPart = TemplateSource.create(xml, entry.toString(), content);
                    parts.add(newPart);
                }
                else {
                    final TemplateSource newPart = TemplateSource.fromBytes(entry.toString(), content);
                    parts.add(newPart);
                }
            }

            } finally {
                // Closing the ZipInputStream also closes input, whether reading succeeded or
                // failed.
                zip.close();
            }
            this.parts = parts;
            // Without [Content_Types].xml construction fails with FileNotFoundException, which
            // leaves through sneakyThrow like every other failure here.
            final Option<TemplateSource> contentTypes = JavaCollectionOps.CollectionOps
                    .find(TextUtil.identityCollection(parts), new ContentTypesPartFilter());

            if (!contentTypes.isEmpty()) {
                contentTypesDocument = contentTypes.get().getDocument();
            }
            else {
                throw new FileNotFoundException("Zip doesn't have [Content_Types].xml");
            }

            relationshipIds = new HashMap<>();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping or declaring them. The cast
     * to T is erased, and T is inferred as unchecked at call sites. The method never returns; the
     * RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
     * accepts that the path ends there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Read-only view of one Override element. ContentType and PartName are read once in the
     * constructor, and absent attributes become empty strings. equals and hashCode rest only on
     * the wrapped element, which is why removePart can remove a listed entry with a new wrapper
     * around the same element.
     */
    public static final class ContentOverride implements Product, Serializable {
        private final Element element;
        public final String contentType;
        final String partName;

        private String extension;
        private volatile boolean extensionComputed;

        public ContentOverride(final Element element) {
            this.element = element;
            Product$class.$init$(this);
            this.contentType = element.getAttribute("ContentType");
            this.partName = element.getAttribute("PartName");
        }

        /**
         * Computes, once under the object lock, the PartName without its first character;
         * /word/document.xml gives word/document.xml. The volatile flag lets getExtension skip the
         * lock afterwards. An empty PartName makes substring(1) throw, so callers check partName
         * first.
         */
        private String computeExtension() {
            synchronized (this) {
                if (!extensionComputed) {
                    extension = partName.substring(1);
                    extensionComputed = true;
                }
            }

            return extension;
        }

        public final String getExtension() {
            return extensionComputed ? extension : computeExtension();
        }

        public final String productPrefix() {
            return "Content";
        }

        public final int productArity() {
            return 1;
        }

        public final Object productElement(int index) {
            switch(index) {
                case 0:
                    return this.element;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof ContentOverride;
        }

        @Override
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ContentOverride) {
                    ContentOverride that = (ContentOverride) other;
                    Element thisElement = this.element;
                    Element thatElement = that.element;
                    if (thisElement == null) {
                        if (thatElement != null) {
                            return false;
                        }
                    } else if (!thisElement.equals(thatElement)) {
                        return false;
                    }

                    if (that.canEqual(this)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * onPart receives a part, a buffer and the number of valid bytes at the start of that buffer.
     * writeTo calls onFinish once after its part loop, passing its own Transformer, while the zip
     * is still open.
     */
    public interface SignatureListener {
        void onPart(TemplateSource part, byte[] content, int contentLength);
        void onFinish(Transformer transformer);
    }

    /**
     * getBuffer returns the live internal array, not a copy. Only the first size() bytes are
     * valid, and the next write may replace the array with a larger one.
     */
    public static final class ExposedByteArrayStream extends ByteArrayOutputStream {
        public final byte[] getBuffer() {
            return this.buf;
        }
    }

    /**
     * Signs a package while writeTo streams it. onPart builds one manifest Reference per signed
     * part or relationships part, digesting either the written bytes or a rebuilt Relationships
     * text. onFinish appends those References to the template Manifest, writes the origin entries,
     * and signs document with the JSR 105 API to get SignedInfo, SignatureValue and KeyInfo
     * elements. It then replaces the Object digest and the signature value with values computed
     * over text built in code, and writes document as the signature part. Every part must reach
     * onPart before onFinish runs.
     */
    public static final class XmlSigner implements SignatureListener {
        private final ZipOutputStream zip;
        private final LinkedHashSet<TemplateSource> signedParts;
        private final X509Certificate certificate;
        private final PrivateKey privateKey;
        public final Document document;
        private final Element signedInfoTemplate;
        private final String signingTime;
        private final HashMap<String, String> defaultContentTypes;
        private final HashMap<String, String> overrideContentTypes;
        /**
         * Relationship elements to sign, per relationships part, kept in insertion order. A part
         * that has an entry here is digested as a relationships part rather than by its bytes.
         */
        final LinkedHashMap<TemplateSource, ArrayList<Element>> relationshipsByPart;
        /**
         * The Reference element onPart built for each part; onFinish includes only parts found
         * here.
         */
        private final HashMap<TemplateSource, Element> digests;
        private final ArrayList<Element> objectElements;
        private final Element manifest;
        private final String uuid;
        /**
         * Id of the relationship from origin.psdsor.rels to the signature part: R followed by the
         * first 20 hex digits of uuid.
         */
        final String signatureName;
        /**
         * Scratch buffer reused by escapeXml for every URI written in onFinish.
         */
        final StringBuilder escapeBuffer;
        private final XMLSignatureFactory signatureFactory;
        private final SignedInfo signedInfo;
        private final KeyInfo keyInfo;
        private final MessageDigest sha1Digest;

        /**
         * Stores the zip and signing inputs and indexes partRels into relationshipsByPart through
         * a closure. It also prepares the JSR 105 pieces once: a SignedInfo with inclusive
         * canonicalization, RSA-SHA1 and a single reference, a KeyInfo, and a reusable SHA-1
         * MessageDigest. The first Object child of the document root, and a Manifest inside it,
         * are taken with head and requireChild, so the document must already contain them.
         */
        public XmlSigner(ZipOutputStream zip, LinkedHashSet<TemplateSource> signedParts, ArrayList<Tuple2<TemplateSource, Element>> partRels, X509Certificate certificate, PrivateKey privateKey, Document document, Element signedInfoTemplate, String signingTime, HashMap<String, String> defaultContentTypes, HashMap<String, String> overrideContentTypes) {
            try {
                this.zip = zip;
                this.signedParts = signedParts;
                this.certificate = certificate;
                this.privateKey = privateKey;
                this.document = document;
                this.signedInfoTemplate = signedInfoTemplate;
                this.signingTime = signingTime;
                this.defaultContentTypes = defaultContentTypes;
                this.overrideContentTypes = overrideContentTypes;

                relationshipsByPart = new LinkedHashMap<>();
                JavaCollectionOps.ListOps.INSTANCE
                        .foreach(TextUtil.identityList(partRels), new CxClosure38(this));
                digests = new HashMap<>();

                objectElements = DomUtil.NodeOps
                        .childrenNamed(DocxXmlUtils.asNode(document.getDocumentElement()), "Object");
                this.manifest = DomUtil.NodeOps
                        .requireChild(DocxXmlUtils.asNode(JavaCollectionOps.ListOps.INSTANCE.head(TextUtil.identityList(objectElements))), "Manifest");
                // Marking Id as an ID attribute lets the #idPackageObject reference resolve to
                // this Object element during JSR 105 signing.
                JavaCollectionOps.ListOps.INSTANCE.head(TextUtil.identityList(objectElements))
                        .setIdAttribute("Id", true);

                uuid = UUID.randomUUID().toString().replace("-", "");
                // UUID text minus its four dashes is 32 hex digits. R plus the first 20 of them
                // gives a 21-character id.
                signatureName = new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"R", ""}))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{uuid.substring(0, 20)}));
                escapeBuffer = new StringBuilder();

                signatureFactory = XMLSignatureFactory.getInstance("DOM");
                final DigestMethod defaultDigest = signatureFactory.newDigestMethod(DigestMethod.SHA1, null);

                // The single reference covers the package Object by Id with SHA-1. onFinish
                // overwrites the digest it receives during signing with one computed over the text
                // form of the Object.
                final Reference ref = signatureFactory.newReference("#idPackageObject",
                        defaultDigest, null, "http://www.w3.org/2000/09/xmldsig#Object", null);
                signedInfo = signatureFactory
                        .newSignedInfo(signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
                                signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                                Arrays.asList(ref));

                // KeyInfo holds the issuer DN as the key name, the certificate's public key value
                // and the certificate itself. onFinish later joins the Base64 text of the modulus
                // and certificate onto one line.
                final KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
                final KeyName certificateName = keyInfoFactory.newKeyName(certificate.getIssuerDN().getName());
                final KeyValue pKey = keyInfoFactory.newKeyValue(certificate.getPublicKey());
                final X509Data x509 = keyInfoFactory.newX509Data(Collections.singletonList(certificate));
                keyInfo = keyInfoFactory.newKeyInfo(Arrays.asList(certificateName, pKey, x509));

                sha1Digest = MessageDigest.getInstance("SHA-1");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public final void onPart(TemplateSource part, byte[] content, int contentLength) {
            try {
                final ArrayList<Element> relationships = relationshipsByPart.get(part);
                // Parts that are neither signed nor holding relationships to sign get no Reference
                // and leave no trace in the signature.
                if (signedParts.contains(part) || relationships != null) {
                    final String partName = part.name;
                    final String overriddenContentType = overrideContentTypes.get(partName);
                    final Element fileDigest = document.createElement("Reference");
                    final Element digestAlgorithm = document.createElement("DigestMethod");
                    digestAlgorithm.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
                    final Element digestValue = document.createElement("DigestValue");

                    // The digest object is shared by all calls, so it is reset before each part.
                    sha1Digest.reset();

                    // For a plain part the URI is /name. ?ContentType= is added with the Override
                    // type for the name or, failing that, the Default type found with directory
                    // minus its first character. For example, word/document.xml with override type
                    // T gives /word/document.xml?ContentType=T, and with neither mapping it stays
                    // /word/document.xml. An empty directory skips the Default lookup.
                    if (relationships == null) {
                        String contentType = null;
                        if (!part.directory.isEmpty()) {
                            contentType = defaultContentTypes.get(part.directory.substring(1));
                        }

                        if (overriddenContentType == null) {
                            if (contentType == null || contentType.isEmpty()) {
                                fileDigest.setAttribute("URI", new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"/", ""}))
                                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{partName})));
                            }
                            else {
                                fileDigest.setAttribute("URI", new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"/", "?ContentType=", ""}))
                                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{partName, contentType})));
                            }
                        }
                        else {
                            fileDigest.setAttribute("URI", new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"/", "?ContentType=", ""}))
                                    .s(Predef$.MODULE$.genericWrapArray(new Object[]{partName, overriddenContentType})));
                        }

                        // Only the first contentLength bytes are this part's content; the rest of
                        // the shared buffer is left over from earlier parts.
                        sha1Digest.update(content, 0, contentLength);
                    }
                    else {
                        // A relationships part is referenced with the relationships content type
                        // and two transforms: the relationship transform listing each SourceId,
                        // then inclusive canonicalization. Its digest comes from a rebuilt
                        // Relationships text, not from content.
                        fileDigest.setAttribute("URI", new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"/", "?ContentType=application/vnd.openxmlformats-package.relationships+xml"}))
                                .s(Predef$.MODULE$.genericWrapArray(new Object[]{partName})));
                        final Element transforms = document.createElement("Transforms");
                        final Element transform1 = document.createElement("Transform");
                        transform1.setAttribute("Algorithm", "http://schemas.openxmlformats.org/package/2006/RelationshipTransform");
                        transforms.appendChild(transform1);

                        JavaCollectionOps.ListOps.INSTANCE
                                .foreach(TextUtil.identityList(relationships), new RelationshipReferenceAppender(transform1));

                        // The capacity guess is 512 characters plus 128 per relationship, so 10
                        // relationships reserve 1792.
                        final StringBuilder buffer = new StringBuilder(512 + (relationships.size() << 7));
                        // The digested text is a Relationships wrapper with only the default
                        // namespace. The entries are written by RelationshipWriter, sorted by Id
                        // as strings, so rId10 comes before rId2. The DOM Transform above lists
                        // SourceIds in the original list order instead.
                        buffer.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
                        // relationships are digested in Id order
                        ((ResizableArray) JavaCollectionOps.ListOps.INSTANCE
                                .toArrayBuffer(TextUtil.identityList(relationships))
                                .sortBy(new IdAttributeGetter(), (Ordering) Ordering.String$.MODULE$))
                                .foreach(new RelationshipWriter(this, buffer));

                        buffer.append("</Relationships>");

                        final Element transform2 = document.createElement("Transform");
                        transform2.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                        transforms.appendChild(transform2);

                        fileDigest.appendChild(transforms);
                        sha1Digest.update(buffer.toString().getBytes("UTF-8"));
                    }

                    // The Base64 digest goes into DigestValue, and the finished Reference is kept
                    // per part. It joins the Manifest only in onFinish.
                    final String sha1Sum = Base64Util.encode(sha1Digest.digest());
                    digestValue.setTextContent(sha1Sum);
                    fileDigest.appendChild(digestAlgorithm);
                    fileDigest.appendChild(digestValue);

                    digests.put(part, fileDigest);
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Builds in buffer the text form of the Object element that the package reference digests.
         * The same References are appended to the DOM Manifest in the same pass: signed parts
         * first, in signedParts order, then relationships parts in relationshipsByPart order. It
         * then writes the origin entries, signs, reshapes the signature elements, and finally
         * serializes document into its own zip entry.
         */
        @Override
        public final void onFinish(Transformer transformer) {
            try {
                // The first Object element is the anchor before which SignedInfo, SignatureValue
                // and KeyInfo are later inserted.
                final Element infoElement = JavaCollectionOps.ListOps.INSTANCE.head(TextUtil.identityList(objectElements));

                final java.util.Iterator<TemplateSource> iterator = signedParts.iterator();

                // The capacity guess is 1024 characters plus 128 per signed part.
                final StringBuilder buffer = new StringBuilder(1024 + 128 * signedParts.size());
                buffer.append("<Object xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"idPackageObject\">");

                buffer.append("<Manifest xmlns:opc=\"http://schemas.openxmlformats.org/package/2006/digital-signature\">");
                // Parts without a stored Reference, whether onPart never saw them or passed over
                // them, are left out of both the DOM and the text.
                while (iterator.hasNext()) {
                    final TemplateSource part = iterator.next();
                    final Element fileDigest = digests.get(part);
                    if (fileDigest == null) {
                        continue;
                    }

                    // The Reference made in onPart moves into the Manifest, and its URI,
                    // XML-escaped, and its DigestValue are copied into the text form.
                    manifest.appendChild(fileDigest);
                    final Element digestValue = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(fileDigest), "DigestValue");
                    buffer.append("<Reference URI=\"").append(DocxUtils.escapeXml(fileDigest.getAttribute("URI"), escapeBuffer)).append("\">");
                    buffer.append("<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>");
                    buffer.append("<DigestValue>").append(digestValue.getTextContent()).append("</DigestValue>");
                    buffer.append("</Reference>");
                }

                final java.util.Iterator<Map.Entry<TemplateSource, ArrayList<Element>>> iterator1 = relationshipsByPart.entrySet().iterator();
                while (iterator1.hasNext()) {
                    final Map.Entry<TemplateSource, ArrayList<Element>> partRel = iterator1.next();
                    final Element fileDigest = digests.get(partRel.getKey());
                    if (fileDigest == null) {
                        continue;
                    }

                    manifest.appendChild(fileDigest);
                    final Element digestValue = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(fileDigest), "DigestValue");
                    buffer.append("<Reference URI=\"").append(DocxUtils.escapeXml(fileDigest.getAttribute("URI"), escapeBuffer)).append("\">");
                    buffer.append("<Transforms>");
                    buffer.append("<Transform Algorithm=\"http://schemas.openxmlformats.org/package/2006/RelationshipTransform\">");
                    // The RelationshipReference children made in onPart are read back from the DOM
                    // Reference, so the text lists the same SourceIds in the same order.
                    final ArrayList<Element> list = DomUtil.NodeOps
                            .childElements(DocxXmlUtils.asNode(
                                    DomUtil.NodeOps.requireChild(DocxXmlUtils.asNode(
                                            DomUtil.NodeOps.requireChild(DocxXmlUtils.asNode(fileDigest), "Transforms")
                                    ), "Transform")));
                    JavaCollectionOps.ListOps.INSTANCE.foreach(TextUtil.identityList(list), new RelationshipReferenceWriter(buffer));
                    buffer.append("</Transform>");

                    buffer.append("<Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"></Transform>");
                    buffer.append("</Transforms>");
                    buffer.append("<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>");
                    buffer.append("<DigestValue>").append(digestValue.getTextContent()).append("</DigestValue>");
                    buffer.append("</Reference>");
                }

                buffer.append("</Manifest>");
                // The SignatureProperties text targets #idPackageSignature and carries signingTime
                // as passed to the constructor.
                buffer.append("<SignatureProperties><SignatureProperty Id=\"idSignatureTime\" Target=\"#idPackageSignature\">");
                buffer.append("<SignatureTime xmlns=\"http://schemas.openxmlformats.org/package/2006/digital-signature\">");
                buffer.append("<Format>YYYY-MM-DDThh:mm:ss.sTZD</Format><Value>").append(signingTime).append("</Value>");
                buffer.append("</SignatureTime></SignatureProperty></SignatureProperties></Object>");

                // The origin part is an empty entry. Its relationships entry links it, with an
                // absolute Target, to the signature part named after uuid, using signatureName as
                // the relationship Id.
                zip.putNextEntry(new ZipEntry("package/services/digital-signature/origin.psdsor"));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("package/services/digital-signature/_rels/origin.psdsor.rels"));
                zip.write(new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">\n" +
                                "\t<Relationship Type=\"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature\" Target=\"/package/services/digital-signature/xml-signature/",
                        ".psdsxs\" Id=\"",
                        "\" />\n" +
                                "</Relationships>"}))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[]{uuid, signatureName})).getBytes("UTF-8"));
                    zip.closeEntry();
                    // The signature entry is opened here, but it receives bytes only after
                    // document is finished below.
                    zip.putNextEntry(new ZipEntry(new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {"package/services/digital-signature/xml-signature/", ".psdsxs"}))
                            .s(Predef$.MODULE$.genericWrapArray(new Object[]{uuid}))));
                    // The JSR 105 call places a Signature element under the root. Its SignedInfo,
                    // SignatureValue and KeyInfo are then moved directly under the root before the
                    // first Object, and the emptied Signature is removed.
                    final XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, keyInfo);
                    final Element documentElement = document.getDocumentElement();
                    final DOMSignContext signContext = new DOMSignContext(privateKey, documentElement);
                    signature.sign(signContext);

                    final Element signatureValue = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(documentElement), "Signature");
                    final Element signedInfoElement = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(signatureValue), "SignedInfo");
                    documentElement.insertBefore(signedInfoElement, infoElement);
                    final Element signatureValueElement = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(signatureValue), "SignatureValue");
                    documentElement.insertBefore(signatureValueElement, infoElement);
                    // A deep import of signedInfoTemplate becomes the last child of the moved
                    // SignedInfo element.
                    signedInfoElement.appendChild(document.importNode(signedInfoTemplate, true));
                    final Element keyInfo = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(signatureValue), "KeyInfo");
                    final Element modulus = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(
                                    DomUtil.NodeOps.requireChild(DocxXmlUtils.asNode(
                                            DomUtil.NodeOps.requireChild(DocxXmlUtils.asNode(keyInfo), "KeyValue")
                                    ), "RSAKeyValue")
                            ), "Modulus");
                    // join the wrapped base64 lines into a single line
                    modulus.setTextContent(
                            Predef$.MODULE$.refArrayOps((Object[]) ((ArrayOps) Predef$.MODULE$.refArrayOps((Object[]) new StringOps(modulus.getTextContent()).split('\n')))
                                    .map(new TrimmingFunction1(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))))
                                    .mkString());

                    final Element certData = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(
                                    DomUtil.NodeOps.requireChild(DocxXmlUtils.asNode(keyInfo), "X509Data")
                            ), "X509Certificate");
                    // Same flattening for the certificate: the text is split on newlines, each
                    // piece passes through TrimmingFunction2, and the pieces are joined with no
                    // separator.
                    certData.setTextContent(
                            Predef$.MODULE$.refArrayOps((Object[]) ((ArrayOps) Predef$.MODULE$.refArrayOps((Object[]) new StringOps(certData.getTextContent()).split('\n')))
                                    .map(new TrimmingFunction2(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))))
                                    .mkString());

                    // After this insert the root holds SignedInfo, SignatureValue, KeyInfo and
                    // then the first Object, so the generated Signature element can be dropped.
                    documentElement.insertBefore(keyInfo, infoElement);
                    documentElement.removeChild(signatureValue);

                    // The Object digest is SHA-1 over the text in buffer, not over the DOM, so
                    // that text must match what the written Object canonicalizes to. It replaces
                    // the DigestValue of the first Reference in SignedInfo.
                    sha1Digest.reset();
                    String signatureSha1Sum = Base64Util.encode(sha1Digest.digest(buffer.toString().getBytes("UTF-8")));
                    final Element objectRef = DomUtil.NodeOps
                            .requireChild(DocxXmlUtils.asNode(
                                    DomUtil.NodeOps.requireChild(DocxXmlUtils.asNode(signedInfoElement), "Reference")
                            ), "DigestValue");
                    objectRef.setTextContent(signatureSha1Sum);

                    // buffer is reused for the SignedInfo text. Its package-object DigestValue is
                    // the value just computed, so the signed text and the DOM SignedInfo carry the
                    // same digest.
                    buffer.setLength(0);
                    buffer.append("<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
                    buffer.append("<CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"></CanonicalizationMethod>");
                    buffer.append("<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"></SignatureMethod>");
                    buffer.append("<Reference Type=\"http://www.w3.org/2000/09/xmldsig#Object\" URI=\"#idPackageObject\">");
                    buffer.append("<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>");
                    buffer.append("<DigestValue>").append(signatureSha1Sum).append("</DigestValue>");
                    buffer.append("</Reference>");
                    buffer.append("<Reference URI=\"#idOfficeObject\">");
                    buffer.append("<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>");
                    buffer.append("<DigestValue>fJ3P4Mvrumn9QYcj6maMDPZp3XU=</DigestValue>");
                    buffer.append("</Reference>");
                    buffer.append("</SignedInfo>");

                    // The signature value is computed over the hand-built SignedInfo text above,
                    // not over the DOM one, so that text must match the SignedInfo element in the
                    // written document byte for byte after canonicalization. The algorithm is the
                    // RSA-SHA1 method declared in SignedInfo.
                    final Signature dsaSignature = Signature.getInstance("SHA1withRSA");
                    dsaSignature.initSign(privateKey);
                    dsaSignature.update(buffer.toString().getBytes("UTF-8"));
                    signatureValueElement.setTextContent(Base64Util.encode(dsaSignature.sign()));

                    // Only now is document serialized into the open signature entry, using the
                    // Transformer from writeTo. Closing the entry leaves the ZipOutputStream open
                    // for writeTo to close.
                    transformer.transform(new DOMSource(document), new StreamResult(zip));
                    zip.closeEntry();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Adds one opc:RelationshipReference per relationship under the Transform it was built
         * with, copying the relationship's Id into SourceId. The order follows the relationship
         * list as given, and apply returns the appended node.
         */
        private final class RelationshipReferenceAppender extends AbstractFunction1<Element, Node> implements Serializable {
            private final Element target;

            private RelationshipReferenceAppender(Element target) {
                this.target = target;
            }

            @Override
            public final Node apply(Element source) {
                final Element relRef = document.createElement("opc:RelationshipReference");
                relRef.setAttribute("SourceId", source.getAttribute("Id"));
                return target.appendChild(relRef);
            }
        }
    }
}
