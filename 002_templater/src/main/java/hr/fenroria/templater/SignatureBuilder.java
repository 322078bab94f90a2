/*
 * Prepares package-signature state: it registers the signature content types, walks the
 * relationship graph reachable from the officeDocument relationships of the root _rels/.rels part,
 * and builds a timestamped signature skeleton. collectRelationship appends each pair of source
 * relationships part and relationship to a shared list and uses a shared visited set so each
 * target part's relationships are walked once. prepareSignature hands that state, both
 * content-type maps, certificate, key and output stream to a new XmlSigner and adds a
 * signature-origin relationship to the root relationships document.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.sys.package$;

/**
 * Holds only static methods; the static initializer builds the single instance, whose constructor
 * stores itself in instance.
 */
final class SignatureBuilder {
    public static SignatureBuilder instance;

    static {
        new SignatureBuilder();
    }

    /**
     * The pair is added before the External check, so external relationships are recorded but
     * never followed; visited keeps parts in the order first reached.
     */
    public static void collectRelationship(TemplateSource part, OpcPackage pkg, Element relationship, LinkedHashSet<TemplateSource> visited, ArrayList<Tuple2<TemplateSource, Element>> pairs) {
        Object partKey = Predef$.MODULE$.ArrowAssoc(part);
        pairs.add(new Tuple2(partKey, relationship));
        String targetMode = relationship.getAttribute("TargetMode");
        if(targetMode != null && targetMode.equals("External")) {
            return;
        }

        // The base is the part name minus its extension and the dot before it, e.g.
        // word/_rels/document.xml.rels with extension rels gives word/_rels/document.xml.
        String targetName = DocxUtils.resolveRelativePath(part.name.substring(0, part.name.length() - part.extension.length() - 1), relationship.getAttribute("Target"));
        // Part lookups use slash-less names, so an absolute target like /word/document.xml becomes
        // word/document.xml.
        targetName = targetName.startsWith("/")?targetName.substring(1):targetName;
        Option targetPart = pkg.findPart(targetName);
        // A target naming no part in the package ends the walk for this relationship.
        if(targetPart instanceof Some) {
            Some found = (Some)targetPart;
            // each part is followed only once
            if(visited.add((TemplateSource)found.x())) {
                // A reached part without its own relationships part adds nothing more but stays in
                // visited.
                Option relationshipsPart = pkg.findRelationshipsPart(((TemplateSource)found.x()).name);
                if(relationshipsPart instanceof Some) {
                    Some target = (Some)relationshipsPart;
                    // Feeds each child relationship back into collectRelationship with the shared
                    // visited set and pair list.
                    final class ChildCollector extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
                        private final OpcPackage pkg;
                        private final LinkedHashSet visited;
                        private final ArrayList pairs;
                        private final Some target;

                        @Override
                        public final BoxedUnit apply(Element child) {
                            ChildCollector childCollector = this;
                            SignatureBuilder.collectRelationship((TemplateSource)childCollector.target.x(), childCollector.pkg, child, childCollector.visited, childCollector.pairs);
                            return BoxedUnit.UNIT;
                        }

                        public ChildCollector(OpcPackage pkg, LinkedHashSet visited, ArrayList pairs, Some target) {
                            super();
                            this.pkg = pkg;
                            this.visited = visited;
                            this.pairs = pairs;
                            this.target = target;
                        }
                    }

                    // Children use the target's relationships part as their source, so nested
                    // pairs are keyed by that part, as top-level pairs are keyed by _rels/.rels.
                    pkg.getRelationships(((TemplateSource)found.x()).name).foreach(new ChildCollector(pkg, visited, pairs, target));
                }

                return;
            }
        }
    }

    /**
     * Mutates the package in memory and returns an XmlSigner over the state gathered here; checked
     * exceptions from getBytes or parse escape undeclared through rethrow.
     */
    public static OpcPackage.Signer prepareSignature(OpcPackage pkg, ZipOutputStream out, X509Certificate cert, PrivateKey key) {
        try {
            // Default types for the extensions used by the signature origin and XML signature
            // parts.
            pkg.addDefaultContentType("psdsor", "application/vnd.openxmlformats-package.digital-signature-origin");
            pkg.addDefaultContentType("psdsxs", "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml");
            Option mainPart = pkg.findPart("_rels/.rels");
            if(!mainPart.isEmpty()) {
                TemplateSource mainRelationshipsPart = (TemplateSource)mainPart.get();
                LinkedHashSet collectedParts = new LinkedHashSet<>();
                ArrayList collectedPairs = new ArrayList<>();
                // Only root relationships of the officeDocument type start the walk; other root
                // relationships are not collected.
                final class OfficeDocumentFilter extends AbstractFunction1<Element, Object> implements Serializable {
                    @Override
                    public final Object apply(Element element) {
                        String type = element.getAttribute("Type");
                        return BoxesRunTime.boxToBoolean(type != null
                                && type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument"));
                    }
                }
                // Starts collectRelationship from _rels/.rels for each selected root relationship,
                // sharing one visited set and one pair list.
                final class RelationshipCollector extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
                    private final OpcPackage pkg;
                    private final TemplateSource mainRelationshipsPart;
                    private final LinkedHashSet collectedParts;
                    private final ArrayList collectedPairs;

                    @Override
                    public final BoxedUnit apply(Element relationship) {
                        RelationshipCollector relationshipCollector = this;
                        SignatureBuilder.collectRelationship(relationshipCollector.mainRelationshipsPart, relationshipCollector.pkg, relationship, relationshipCollector.collectedParts, relationshipCollector.collectedPairs);
                        return BoxedUnit.UNIT;
                    }

                    public RelationshipCollector(OpcPackage pkg, TemplateSource mainRelationshipsPart, LinkedHashSet collectedParts, ArrayList collectedPairs) {
                        super();
                        this.pkg = pkg;
                        this.mainRelationshipsPart = mainRelationshipsPart;
                        this.collectedParts = collectedParts;
                        this.collectedPairs = collectedPairs;
                    }
                }
                CollectionSupport.ListUtil.forEach(TextUtil.identityList(CollectionSupport.ListUtil.filter(TextUtil.identityList(DomSupport.DomUtil.childrenNamed(mainRelationshipsPart.getRootElement(), "Relationship")), new OfficeDocumentFilter())),
                        new RelationshipCollector(pkg, mainRelationshipsPart, collectedParts, collectedPairs));
                Date timestamp = new Date();
                // offset from UTC in minutes, including daylight saving time
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(timestamp);
                // Milliseconds to minutes: a one-hour zone in daylight time gives 3600000 +
                // 3600000 = 7200000 ms, that is 120.
                int offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
                // Split uses the absolute value, e.g. -330 gives hours 5 and minutes 30; the sign
                // is added later.
                int hours = Math.abs(offset) / 60;
                int minutes = Math.abs(offset) - hours * 60;
                // Local time with three fraction digits, e.g. ...T10:15:30.123; the variable holds
                // time text, not a zone.
                String timeZoneID = (new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS")).format(timestamp);
                // keep a single fraction digit, as in the ss.s format
                String trimmedTimezone = timeZoneID.substring(0, timeZoneID.lastIndexOf(46) + 2);
                // Time, sign, two-digit hours, colon, two-digit minutes: 10:15:30.1 with -330
                // gives 10:15:30.1-05:30, with 120 gives 10:15:30.1+02:00.
                String signature = (new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"", "", "", "", ":", "", ""})))).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{trimmedTimezone, offset > 0?"+":"-", hours < 10?"0":"", BoxesRunTime.boxToInteger(hours), minutes < 10?"0":"", BoxesRunTime.boxToInteger(minutes)}));
                // Skeleton with an empty Manifest, the timestamp as SignatureTime value and a
                // second object naming SHA-1 as manifest hash algorithm, encoded as UTF-8 for
                // parsing.
                byte[] xmlSignatureBytes = (new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<Signature Id=\"idPackageSignature\" xmlns=\"http://www.w3.org/2000/09/xmldsig#\">\n  <Object Id=\"idPackageObject\"><Manifest xmlns:opc=\"http://schemas.openxmlformats.org/package/2006/digital-signature\"></Manifest><SignatureProperties><SignatureProperty Id=\"idSignatureTime\" Target=\"#idPackageSignature\"><SignatureTime xmlns=\"http://schemas.openxmlformats.org/package/2006/digital-signature\"><Format>YYYY-MM-DDThh:mm:ss.sTZD</Format><Value>", "</Value></SignatureTime></SignatureProperty></SignatureProperties></Object>\n  <Object Id=\"idOfficeObject\"><SignatureProperty Id=\"idOfficeV1Details\" Target=\"#idPackageSignature\"><SignatureInfoV1 xmlns=\"http://schemas.microsoft.com/office/2006/digsig\"><ManifestHashAlgorithm>http://www.w3.org/2000/09/xmldsig#sha1</ManifestHashAlgorithm></SignatureInfoV1></SignatureProperty></Object>\n</Signature>"})))).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{signature})).getBytes("UTF-8");
                Document xmlSignature = pkg.documentBuilder.parse(new ByteArrayInputStream(xmlSignatureBytes));
                // Fixed Reference to #idOfficeObject with a SHA-1 DigestMethod and a literal
                // DigestValue; only its root element reaches the signer.
                byte[] objectDigestReferenceBytes = "<Reference URI=\"#idOfficeObject\"><DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\" /><DigestValue>fJ3P4Mvrumn9QYcj6maMDPZp3XU=</DigestValue></Reference>".getBytes("UTF-8");
                Element objectDigestReference = pkg.documentBuilder.parse(new ByteArrayInputStream(objectDigestReferenceBytes)).getDocumentElement();
                final class ExtensionGetter extends AbstractFunction1<Element, String> implements Serializable {
                    @Override
                    public final String apply(Element element) {
                        return element.getAttribute("Extension");
                    }
                }
                final class ContentTypeGetter extends AbstractFunction1<Element, String> implements Serializable {
                    @Override
                    public final String apply(Element element) {
                        return element.getAttribute("ContentType");
                    }
                }
                HashMap defaultContentTypes = CollectionSupport.ListUtil.toMap(TextUtil.identityList(DomSupport.DomUtil.childrenNamed(pkg.contentTypesDocument.getDocumentElement(), "Default")), new ExtensionGetter(), new ContentTypeGetter());
                final class PartNameGetter extends AbstractFunction1<Element, String> implements Serializable {
                    @Override
                    public final String apply(Element element) {
                        // Drops the leading slash so keys match the slash-less part names used in
                        // collectRelationship.
                        return element.getAttribute("PartName").substring(1);
                    }
                }
                final class OverrideContentTypeGetter extends AbstractFunction1<Element, String> implements Serializable {
                    @Override
                    public final String apply(Element element) {
                        return element.getAttribute("ContentType");
                    }
                }
                HashMap overrideContentTypes = CollectionSupport.ListUtil.toMap(TextUtil.identityList(DomSupport.DomUtil.childrenNamed(pkg.contentTypesDocument.getDocumentElement(), "Override")), new PartNameGetter(), new OverrideContentTypeGetter());
                OpcPackage.XmlSigner signer = new OpcPackage.XmlSigner(out, collectedParts, collectedPairs, cert, key, xmlSignature, objectDigestReference, signature, defaultContentTypes, overrideContentTypes);
                // Appended after the walk, so this origin relationship is not among the collected
                // pairs; its Id is the signer's signatureName.
                Element relationship = mainRelationshipsPart.getDocument().createElement("Relationship");
                relationship.setAttribute("Type", "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
                // The .psdsor extension matches the Default type registered at the start.
                relationship.setAttribute("Target", "/package/services/digital-signature/origin.psdsor");
                relationship.setAttribute("Id", signer.signatureName);
                mainRelationshipsPart.getRootElement().appendChild(relationship);
                return signer;
            }
            throw package$.MODULE$.error("Unable to find main relationship");
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Runs once from the static initializer and publishes the object through instance.
     */
    private SignatureBuilder() {
        instance = this;
    }

    // lets checked exceptions pass without being declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
