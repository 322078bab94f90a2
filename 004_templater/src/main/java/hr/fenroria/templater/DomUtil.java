/*
 * Shared helpers for reading and editing the XML parts of Office Open XML packages, as one
 * singleton exposed through MODULE$. Its constructor builds one DocumentBuilder from system
 * properties, and parseDocument serializes every parse through it. Other helpers do several jobs:
 * they percent-escape relationship targets, and they rewrite text spread over several run
 * elements. They also walk DOM trees to collect elements by name or predicate, and resolve
 * package-relative paths. Image helpers encode PNGs or sniff arbitrary image streams and report
 * their pixel size and DPI, falling back to a lazily read, process-wide default DPI.
 */
package hr.fenroria.templater;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class DomUtil {
    /**
     * Holds the single instance; the static initializer creates it, and the instance initializer
     * stores it before the constructor body runs.
     */
    public static DomUtil MODULE$;

    static {
        new DomUtil();
    }

    {
        MODULE$ = this;
    }

    /**
     * Relationship type URIs are built by appending a segment to this namespace, so all of them
     * share one prefix.
     */
    private final String relationshipNamespace = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    public final String imageRelType = relationshipNamespace + "/image";
    public final String tableRelType = relationshipNamespace + "/table";
    public final String commentsRelType = relationshipNamespace + "/comments";
    public final String vmlDrawingRelType = relationshipNamespace + "/vmlDrawing";
    public final String drawingRelType = relationshipNamespace + "/drawing";
    public final String chartRelType = relationshipNamespace + "/chart";
    public final String pivotTableRelType = relationshipNamespace + "/pivotTable";
    public final String pivotCacheDefinitionRelType = relationshipNamespace + "/pivotCacheDefinition";
    public final String worksheetRelType = relationshipNamespace + "/worksheet";
    public final String headerRelType = relationshipNamespace + "/header";
    public final String footerRelType = relationshipNamespace + "/footer";
    public final String hyperlinkRelType = relationshipNamespace + "/hyperlink";

    public final String relationshipIdAttribute = "r:id";
    // escape sequences for the control characters, indexed by character code
    private final String[] asciiEscapes = (String[]) ArrayFactory.range(32)
            .map(new DomUtil$1(), BuilderFactories.MODULE$.builderFactory())
            .toArray(ClassTags.MODULE$.forClass(String.class));

    /**
     * Volatile so that getDpi can read dpi without locking once this flag is true; resolveDpi
     * writes dpi before setting the flag.
     */
    private volatile boolean dpiResolved;
    private double dpi;

    public final DocumentBuilder documentBuilder;

    /**
     * Both parser flags come from system properties, with defaults of no deferred node expansion
     * and external entity protection on. The builder comes from the named factory class when
     * templater:DocumentBuilderFactory is set, and from the platform default otherwise. A bad
     * value fails construction and with it class initialization.
     */
    private DomUtil() {
        Properties properties = System.getProperties();
        boolean defer = getBooleanProperty("templater:defer-node-expansion", false);
        boolean xxe = getBooleanProperty("templater:xxe-protection", true);
        documentBuilder = properties.containsKey("templater:DocumentBuilderFactory") ?
                createDocumentBuilderFromProperty(properties, "templater:DocumentBuilderFactory", defer, xxe) :
                createDefaultDocumentBuilder(defer, xxe);
    }

    /**
     * Checks the flag again under the lock, so concurrent first callers read the property once.
     * The default is 96.0 when templater:dpi is absent, and a value that cannot be parsed throws
     * from parseDpiProperty.
     */
    private double resolveDpi() {
        synchronized (this) {
            if (!dpiResolved) {
                dpi = System.getProperties().containsKey("templater:dpi") ?
                        parseDpiProperty(System.getProperties(), "templater:dpi") :
                        96.0;
                dpiResolved = true;
            }
        }
        return dpi;
    }

    /**
     * The caller supplies sb as scratch space, and it is cleared first. Reserved and URI-unsafe
     * ASCII characters become %XX, and control characters below 32 take their escape from
     * asciiEscapes. A few letters above 0xFF become their UTF-8 bytes percent-encoded, and
     * everything else is copied unchanged. For example "a b" gives "a%20b".
     */
    public final String escapeUri(String src, StringBuilder sb) {
        sb.setLength(0);
        int safeCount = 0;
        {final int end = src.length();
        for (int i = 0; i < end; i++) {final char ch = src.charAt(i);
            switch (ch) {
                case '\"': sb.append("%22"); break;
                case '<': sb.append("%3C"); break;
                case '>': sb.append("%3E"); break;
                case '\\': sb.append("%5C"); break;
                case '^': sb.append("%5E"); break;
                case '`': sb.append("%60"); break;
                case '{': sb.append("%7B"); break;
                case '|': sb.append("%7C"); break;
                case '}': sb.append("%7D"); break;
                case '%': sb.append("%25"); break;
                case ' ': sb.append("%20"); break;
                case '[': sb.append("%5B"); break;
                case ']': sb.append("%5D"); break;
                case 0x0100: sb.append("%C4%80"); break;
                case 0x0101: sb.append("%C4%81"); break;
                case 0x0112: sb.append("%C4%92"); break;
                case 0x0113: sb.append("%C4%93"); break;
                case 0x012a: sb.append("%C4%AA"); break;
                case 0x012b: sb.append("%C4%AB"); break;
                case 0x014c: sb.append("%C5%8C"); break;
                case 0x014d: sb.append("%C5%8D"); break;
                case 0x016a: sb.append("%C5%AA"); break;
                case 0x016b: sb.append("%C5%AB"); break;
                default:
                    if (ch < 32) {
                        sb.append(asciiEscapes[ch]);
                    } else {
                        safeCount++;
                        sb.append(ch);
                    }
            }
        }}

        // When every character was copied unchanged, the original instance is returned and the
        // builder contents are discarded.
        if (src.length() == safeCount)
            return src;
        return sb.toString();
    }

    /**
     * Finds currentMatch in the concatenated text of spans and replaces it, even when the match
     * crosses span boundaries. The replacement goes into the span where the match starts, and the
     * rest of the match is removed from the following spans. Returns false, leaving spans
     * untouched, when the text is not found. Only the first occurrence is replaced.
     */
    public static boolean replaceSpanText(ArrayList<Element> spans, String currentMatch, String replacement, boolean trimSpaces, StringBuilder sb) {
        sb.setLength(0);
        int spanIndex = -1;
        for (int i = 0; i < spans.size(); i++) {final Element span = spans.get(i);
            sb.append(span.getTextContent());
        }
        String searchIn = sb.toString();
        sb.setLength(0);
        int index = searchIn.indexOf(currentMatch);
        if (index < 0)
            return false;

        int cnt = 0;
        {final int end = spans.size();
        // Stops at the first span whose end passes the match start; the condition uses <=, so a
        // match starting exactly at a span boundary lands in the next span.
        for (int i = 0; i < end && cnt <= index; i++) {final Element span = spans.get(i);
            spanIndex++;
            cnt += span.getTextContent().length();
        }}
        // Trace for spans "ab","cd","ef" and match "bcd": index is 1, the loop stops with
        // spanIndex 0 and cnt 2, so the offset is 1 - 2 + 2 = 1.
        index = index - cnt + spans.get(spanIndex).getTextContent().length(); // offset of the match within this span
        int remainingLength = currentMatch.length();
        int len;
        // Continuing the trace with replacement "X": span "ab" keeps "a", gets "X" and loses 1
        // char; span "cd" then loses both chars and becomes "". The result is "aX","","ef".
        do {
            final Element span = spans.get(spanIndex);
            spanIndex++;
            final String spanText = span.getTextContent();
            len = NumberUtils.min(spanText.length() - index, remainingLength);
            sb.append(spanText, 0, index);
            // The replacement is inserted only in the first touched span, while nothing of the
            // match has been consumed yet.
            if (remainingLength == currentMatch.length())
                sb.append(replacement);
            sb.append(spanText, index + len, spanText.length());
            span.setTextContent(sb.toString());
            sb.setLength(0);
            remainingLength -= len;
            // Every span after the first is cut from its start, so the offset resets to zero.
            index = 0;
        } while (remainingLength > 0);

        if (trimSpaces) {
            // walk from the right, carrying whitespace of blank spans into the preceding non-blank span
            boolean trimSpaceSpans = false;
            for (int i = spans.size() - 1; i >= 0; i--) {final Element span = spans.get(i);
                final String text = span.getTextContent();
                // While carrying, blank spans add their text to the carried whitespace, and empty
                // spans are skipped without ending the carry. The first non-blank span to the left
                // gets the carried whitespace appended to its own text and is marked to preserve
                // spaces; the blank spans keep their text.
                if (trimSpaceSpans && text.length() > 0){
                    if (isBlank(text)) {
                        sb.append(text);
                    } else {
                        span.setAttribute("xml:space", "preserve");
                        sb.insert(0, text);
                        span.setTextContent(sb.toString());
                        trimSpaceSpans = false;
                    }
                    continue;
                }
                // A span with leading or trailing whitespace needs xml:space="preserve" or the
                // whitespace may be dropped. A span made only of whitespace starts a new carry
                // instead.
                if (text.length() > 0 && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length()-1)))){
                    if (isBlank(text)) {
                        trimSpaceSpans = true;
                        sb.setLength(0);
                        sb.append(text);
                    } else {
                        span.setAttribute("xml:space", "preserve");
                    }
                }
            }
        }
        return true;
    }

    /**
     * Scans from the end and stops at the first non-whitespace character; an empty string counts
     * as blank.
     */
    private static boolean isBlank(String str) {
        int i = str.length() - 1;
        boolean blank = true;
        while (blank && i >= 0) {
            blank = Character.isWhitespace(str.charAt(i));
            i--;
        }
        return blank;
    }

    /**
     * Configures the factory as a non-validating, namespace-unaware parser that loads no DTD
     * grammar or external DTD. Deferred node expansion follows the defer flag. With protection on,
     * it also disables external general and parameter entities, XInclude and entity reference
     * expansion. Secure processing is requested through Attempt.run.
     */
    private static DocumentBuilder createDocumentBuilder(final DocumentBuilderFactory factory, boolean defer,
                                                        final boolean xxeProtection) throws ParserConfigurationException {
        factory.setValidating(false);
        factory.setFeature("http://xml.org/sax/features/namespaces", false);
        factory.setFeature("http://xml.org/sax/features/validation", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", defer);
        factory.setNamespaceAware(false);

        if (xxeProtection) {
            // Both apply variants set the same feature, and any failure is rethrown unchecked
            // through sneakyThrow.
            final class EnableSecureProcessing extends AbstractThunk implements Thunk {
                private final DocumentBuilderFactory target;

                EnableSecureProcessing(DocumentBuilderFactory target) {
                    this.target = target;
                }

                @Override
                public void applyVoid() {
                    try {
                        target.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                }

                @Override
                public Object apply() {
                    try {
                        target.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
                        return UnitValue.VALUE;
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                }
            }
            Attempt.run(new EnableSecureProcessing(factory));

            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
        }

        return factory.newDocumentBuilder();
    }

    /**
     * A missing property or missing Properties object yields the default. The value must be "true"
     * or "false" in any letter case. Anything else, such as "yes", is rethrown as a
     * RuntimeException naming the property and the parse message.
     */
    private static boolean getBooleanProperty(String name, boolean defaultValue) {
        final Properties p = System.getProperties();
        if (p == null || !p.containsKey(name)) {return defaultValue;}
        try {
            String text = new TextOps(p.getProperty(name)).toString();
            if (text == null) {
                throw new IllegalArgumentException("For input string: \"null\"");
            }
            String lower = text.toLowerCase();
            boolean result;
            if ("true".equals(lower)) {
                result = true;
            } else {
                if (!"false".equals(lower)) {
                    throw new IllegalArgumentException(new TextBuilder().append("For input string: \"").append(text).append("\"")
                            .toString());
                }
                result = false;
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException(new TextBuilder()
                    .append(new Interpolation(Wrappers.wrapRefArray(new String[]{"Error parsing Templater setting from '",
                            "' system property.\nPlease check if correct boolean argument was passed: "}))
                            .interpolate(Wrappers.wrapGenericArray(new Object[]{ name })))
                    .append(e.getMessage()).toString());
        }
    }

    /**
     * Parsing locks on the shared builder, because a DocumentBuilder is not required to be
     * thread-safe and this one is used by all callers. Parse and IO errors are rethrown unchecked.
     */
    public final Document parseDocument(final byte[] xml) {
        try {
            synchronized(documentBuilder) {
                return documentBuilder.parse(new ByteArrayInputStream(xml));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads only the first element with the given tag under dimension. Its value attribute is
     * preferred, and the node value is used when that attribute is absent. A parsed zero is
     * treated like a missing value, so callers never receive 0 as a divisor or DPI.
     */
    private static Maybe<Object> readDimensionAttribute(IIOMetadataNode dimension, String attributeName) {
        NodeList dimensions = dimension.getElementsByTagName(attributeName);
        if (dimensions.getLength() > 0) {
            // prefer value attribute instead of node text
            boolean handled = false;
            IIOMetadataNode node = null;
            Node first = dimensions.item(0);
            if (first instanceof IIOMetadataNode) {
                handled = true;
                node = (IIOMetadataNode) first;
                if (node.hasAttribute("value")) {
                    double dValue = new TextOps(node.getAttribute("value")).toDouble();
                    if (dValue != 0) {
                        return new Box<>(dValue);
                    }
                    return (Maybe<Object>) (Maybe) NoValue.MODULE$;
                }
            }
            Maybe d;
            if (handled) {
                double dValue = new TextOps(node.getNodeValue()).toDouble();
                d = (dValue != 0) ? new Box<>(dValue) : NoValue.MODULE$;
            } else {
                d = NoValue.MODULE$;
            }
            return d;
        } else {
            return (Maybe<Object>) (Maybe) NoValue.MODULE$;
        }
    }

    /**
     * Only BufferedImage is accepted, and anything else throws before any encoding. Both
     * horizontal and vertical DPI are the configured default, because the image carries no
     * resolution of its own.
     */
    public final ImageInfo encodePng(Image image) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!(image instanceof BufferedImage))
            throw new IllegalArgumentException("Unsupported image type. Only BufferedImage is supported");
        ImageIO.write((BufferedImage) image, "png", out);

        try {
            return new ImageInfo(out.toByteArray(), image.getWidth(null), image.getHeight(null), "png",
                    getDpi(), getDpi());
        } finally {
            out.close();
        }
    }

    /**
     * Picks the first ImageIO reader that recognizes the stream and copies every byte from the
     * current position to the end into the result. It then resets to the marked start so the
     * reader sees the whole image. Width and height come from the reader's minimum index, and
     * metadata comes from image 0. DPI is read from format metadata when present and otherwise
     * from the configured default. Throws IllegalArgumentException when no reader matches or the
     * metadata tree has an unexpected type.
     */
    public static ImageInfo readImageInfo(ImageInputStream in) throws IOException {
        in.mark();
        Iterator iterator = ImageIO.getImageReaders(in);
        if (iterator.hasNext()) {
            ImageReader reader = (ImageReader)iterator.next();
            String type = reader.getFormatName().toLowerCase();
            ByteBuilder b = new ByteBuilder<>();
            int c = in.read();
            while (true) {
                b.add((byte) c);
                c = in.read();
                if (c == -1)
                    break;
            }
            // return to the marked start of the stream before handing it to the reader
            in.reset();
            reader.setInput(in);
            int width = reader.getWidth(reader.getMinIndex());
            int height = reader.getHeight(reader.getMinIndex());
            IIOMetadata metaData = reader.getImageMetadata(0);
            Maybe dpi;
            // BMP resolution is only in the format-specific tree, while other formats are read
            // from the standard javax_imageio_1.0 tree.
            if ("bmp".equals(type)) {
                Node imageProperties = metaData.getAsTree("javax_imageio_bmp_1.0");
                if (imageProperties instanceof IIOMetadataNode) {
                    IIOMetadataNode imgDom = (IIOMetadataNode) imageProperties;
                    dpi = NoValue.MODULE$;
                    Node node = imgDom.getElementsByTagName("PixelsPerMeter").item(0);
                    if (node instanceof IIOMetadataNode) {
                        IIOMetadataNode dimension = (IIOMetadataNode) node;
                        // Both axes must be present; if either is missing, dpi stays empty and
                        // both directions fall back to the default.
                        Pair xy = new Pair<>(readDimensionAttribute(dimension, "X"), readDimensionAttribute(dimension, "Y"));
                        if (xy.first() instanceof Box) {
                            Box x = (Box) xy.first();
                            if (xy.second() instanceof Box) {
                                Box y = (Box) xy.second();
                                // pixels per meter to dots per inch
                                dpi = new Box<>(new DpiInfo(NumberUnbox.unboxDouble(x.value) * 0.0254, NumberUnbox.unboxDouble(y.value) * 0.0254));
                            }
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
                }
            } else {
                // handle non-bmp images
                Node imageNode = metaData.getAsTree("javax_imageio_1.0");
                if (imageNode instanceof IIOMetadataNode) {
                    IIOMetadataNode imgDom = (IIOMetadataNode) imageNode;
                    dpi = NoValue.MODULE$;
                    Node node = imgDom.getElementsByTagName("Dimension").item(0);
                    if (node instanceof IIOMetadataNode) {
                        IIOMetadataNode dimension = (IIOMetadataNode) node;
                        Pair xy = new Pair<>(readDimensionAttribute(dimension, "HorizontalPixelSize"), readDimensionAttribute(dimension, "VerticalPixelSize"));
                        if (xy.first() instanceof Box) {
                            Box x = (Box) xy.first();
                            if (xy.second() instanceof Box) {
                                Box y = (Box) xy.second();
                                // pixel size in millimeters to dots per inch
                                dpi = new Box<>(new DpiInfo(25.4 / NumberUnbox.unboxDouble(x.value), 25.4 / NumberUnbox.unboxDouble(y.value)));
                            }
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
                }
            }
            return new ImageInfo(
                (byte[]) b.toArray(ClassTags.MODULE$.byteTag),
                width,
                height,
                type,
                NumberUnbox.unboxDouble(dpi.isEmpty() ? MODULE$.getDpi() : ((DpiInfo) dpi.get()).horizontal),
                NumberUnbox.unboxDouble(dpi.isEmpty() ? MODULE$.getDpi() : ((DpiInfo) dpi.get()).vertical)
        );
        } else {
            // The message differs by stream kind: a file-backed stream suggests another format,
            // and any other stream suggests loading from a File.
            if (in instanceof FileImageInputStream)
                throw new IllegalArgumentException("Unsupported image type. Unable to find reader for provided ImageInputStream. Try using one of supported types such as png, jpg, gif and bmp");
            else
                throw new IllegalArgumentException("Unsupported image type. Unable to find reader for provided ImageInputStream. Try loading ImageInputStream from File directly");
        }
    }

    /**
     * Fast path without locking once resolved; the first calls go through the synchronized
     * resolveDpi.
     */
    private double getDpi() {
        return dpiResolved ? dpi : resolveDpi();
    }

    /**  Warning - only for use with non negative integers */
    public static int parseInt(final String s) {
        // Subtracting 48, the code of '0', turns each character into its digit, so "305" gives 3,
        // 30, 305. No character is checked, and there is no sign or overflow handling.
        int r = 0;
        for (int i = 0; i < s.length(); i++) {
            final int digit = s.charAt(i);
            r = r * 10 + digit - 48;
        }
        return r;
    }

    /**
     * Same digit accumulation as parseInt, but starting at index start; a start at or past the end
     * gives 0.
     */
    public static int parseIntFrom(final int start, final String s) {
        int r = 0;
        for (int i = start; i < s.length(); i++) {final int digit = s.charAt(i);
            r = r * 10 + digit - 48;
        }
        return r;
    }

    /**
     * Returns -1 unless every character from start to the end is a digit and at least one exists.
     * A non-digit sets i to the length, and the following increment leaves it one past, which
     * fails the final check. For example, ("ab12", 2) gives 12, while ("a1b", 1) and (s,
     * s.length()) give -1.
     */
    public static int parseDigitsFrom(final int start, final String s) {
        int r = 0;
        int i = start;
        //warning - only non negative integers
        while (i < s.length()) {final int digit = s.charAt(i);
            if (digit < '0' || digit > '9') {
                i = s.length();
            } else {
                r = r * 10 + digit - 48;
            }
            i++;
        }

        if (s.length() == i && i > start) {
            return r;
        } else {
            return -1;
        }
    }
    
    /**
     * compareDocumentPosition returns bit flags for where element2 is relative to element1. Only
     * the values 2 (preceding), 8 (contains) and 10 (a preceding ancestor) give 1, and every other
     * result gives -1.
     */
    public static int compareDocumentOrder(final Element element1, final Element element2){
        switch (element1.compareDocumentPosition(element2)) {
        case 2:
        case 8:
        case 10:
            return 1;
        default:
            return -1;
        }
    }
    
    public static String resolveRelativePath(String base, String relative) {
        if (relative.startsWith("/")) {
            // Paths which start with '/' are taken from the root, without the leading slash
            return relative.substring(1);
        }
        // Otherwise, resolve relative path using directory in which the current
        // file is located
        String[] splited = new TextOps(base).split('/');
        String actualRelative = relative;
        int idx = splited.length - 1;
        // Handle ../ in relative path
        while (actualRelative.startsWith("../")) {
            idx--;
            actualRelative = actualRelative.substring(3);
        }
        // For base "xl/worksheets/sheet1.xml" and relative "../drawings/drawing1.xml", idx goes
        // from 2 to 1, take(1) gives "xl", and the result is "xl/drawings/drawing1.xml".
        return new TextBuilder()
                .append(Wrappers.arrayOps((Object[]) Wrappers.arrayOps(splited).take(idx)).mkString("/"))
                .append("/")
                .append(actualRelative)
                .toString();
    }

    public static Node identityNode(Node n) {
        return n;
    }

    /**
     * The id is built from the element's hashCode, so it stays the same only while the same
     * Element instance is used.
     */
    public static String elementId(Element e){
        return new TextBuilder().append(Markers.MODULE$.idPrefix).append("e:").append(NumberUtils.encode(e.hashCode())).toString();
    }

    /**
     * For an id reference "rId3" at index 2, the candidate is idPrefix + "r:rId3-2". Inside a
     * pivot table the pivot marker is listed first, and with no id there are no candidates.
     */
    public static Maybe<String[]> relationshipCandidates(Maybe<String> idRef, int idx, boolean inPivotTable){
        Maybe candidates;
        if (idRef instanceof Box) {
            Box s = (Box) idRef;
            final String id = new TextBuilder().append(Markers.MODULE$.idPrefix).append("r:").append(s.value).append("-").append(idx).toString();
            candidates = inPivotTable ? new Box<>(new String[]{Markers.MODULE$.pivotMarker,
                    id
            }) : new Box<>(new String[]{
                    id
            });
        } else {
            candidates = NoValue.MODULE$;
        }
        return candidates;
    }

    /**
     * Checks node itself before its ancestors, so the nearest element with that exact node name
     * wins; the result stays null when none matches.
     */
    public static Element findAncestorByName(Node node, String name) {
        Node curr = node;
        Element e = null;
        while (ElementOps.isEmpty(e) && curr != null) {
            if (curr instanceof Element) {
                Element e2 = (Element)curr;
                if (name.equals(e2.getNodeName())) {
                    e = ElementOps.wrap(e2);
                }
            }
            curr = curr.getParentNode();
        }
        return e;
    }

    /**
     * Collects all element descendants of e in depth-first pre-order, excluding e itself.
     */
    public final ArrayList<Element> descendants(Element e) {
        final ArrayList<Element> b = new ArrayList<Element>();
        collectDescendants(e, b);
        return b;
    }

    /**
     * Despite the callee's name, matching covers every depth below e, not only direct children; e
     * itself is never included.
     */
    public final ArrayList<Element> descendantsByName(Element e, String name) {
        final ArrayList<Element> b = new ArrayList<Element>();
        collectChildrenByName(e, name, b);
        return b;
    }

    /**
     * Non-element nodes such as text are skipped, but only elements are descended into, since only
     * they can contain elements.
     */
    public final void collectDescendants(Element node, ArrayList<Element> b) {
        Node child = node.getFirstChild();
        while (child != null){
            if (child instanceof Element){
                final Element c = (Element)child;
                b.add(c);
                collectDescendants(c, b);
            }
            child = child.getNextSibling();
        }
    }


    /**
     * Unlike collectChildrenByName, each listed element is tested itself before its subtree is
     * searched. Names compare null-safely, so a null name matches only null node names.
     */
    public final void collectNamedDescendants(ArrayList<Element> nodes, String name, ArrayList<Element> b) {
        for (int i = 0; i < nodes.size(); i++) {final Element e = nodes.get(i);
            final String nodeName = e.getNodeName();
            boolean equal = (nodeName == null || name == null) ? nodeName == name : nodeName.equals(name);
            if (equal)
                b.add(e);
            collectChildrenByName(e, name, b);
        }
    }

    /**
     * Each element is added before its own subtree is searched, which keeps results in document
     * order.
     */
    public final void collectChildrenByName(Element node, String name, ArrayList<Element> b) {
        Node child = node.getFirstChild();
        while (child != null){
            if (child instanceof Element){
                final Element c = (Element)child;
                boolean equal = (c.getNodeName() == null || name == null) ? c.getNodeName() == name : c.getNodeName().equals(name);
                if (equal)
                    b.add(c);
                collectChildrenByName(c, name, b);
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Same traversal as collectChildrenByName, with the name test replaced by an arbitrary
     * predicate on the node name.
     */
    public final void collectChildrenMatching(Element node, Predicate<String> filter, ArrayList<Element> b) {
        Node child = node.getFirstChild();
        while (child != null){
            if (child instanceof Element){
                final Element c = (Element)child;
                if (filter.test(c.getNodeName()))
                    b.add(c);
                collectChildrenMatching(c, filter, b);
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Follows XmlNodes.nextElement from ancestor, adding each element, and stops after descendant
     * is added or when no next element exists. Both ends are included, and the list can end before
     * descendant if the chain runs out.
     */
    public static ArrayList<Element> pathBetween(Element ancestor, Element descendant) {
        final ArrayList<Element> path = new ArrayList<Element>();
        // the start element is included in the result
        Element next = ElementOps.wrap(ancestor);
        Element current;
        do {
            current = ElementOps.get(next);
            path.add(current);
            next = XmlNodes.nextElement(current);
        } while (ElementOps.isDefined(next) && descendant != current);
        return path;
    }

    public static Item identity(Item item) {
        return item;
    }

    /**
     * Stops at the first character the predicate accepts; an empty string gives false. Each char
     * is boxed before testing.
     */
    public static boolean anyCharMatches(String value, Predicate<Object> p){
        boolean matches = false;
        {final int end = value.length();
        int i = 0; while (!matches && i < end){

            final char c = value.charAt(i);
            matches = p.test(c);
            i++;
        }}

        return matches;
    }

    /**
     * A null class loader makes JAXP use the thread context class loader to find the named
     * factory. The example class is suggested in the error unless it was already the value given.
     */
    private static DocumentBuilder createDocumentBuilderFromProperty(final Properties props, String name, boolean deferExpansion, boolean xxeProthection) {
        try {
            return createDocumentBuilder(DocumentBuilderFactory.newInstance(props.getProperty(name), null), deferExpansion, xxeProthection);
        } catch (final Throwable exc) {
            throw new RuntimeException(new TextBuilder()
                .append("Error loading document builder factory specified with 'templater:DocumentBuilderFactory' system property.\n" +
                    "Please check if correct argument was passed and is supported by the system.")
                .append(props.getProperty(name) == null || !props.getProperty(name).equals("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl") ?
                "\nExample value: com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl":"").toString(), exc);
        }
    }

    /**
     * Any failure, including a default factory that rejects one of the required features, is
     * reported with a hint to set the factory property.
     */
    private static DocumentBuilder createDefaultDocumentBuilder(boolean deferExpansion, boolean xxeProthection) {
        try {
            return createDocumentBuilder(DocumentBuilderFactory.newInstance(), deferExpansion, xxeProthection);
        } catch (final Throwable exc) {
            throw new RuntimeException("Error loading document builder factory using default factory instance.\n" +
                "This usually means that some library has overridden default xml provider which doesn't support required features.\n" +
                "To work around it, specify system property 'templater:DocumentBuilderFactory' with custom document builder,\n" +
                "eg: com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", exc);
        }
    }

    /**
     * The cause is dropped, and the message shows the raw property value that failed to parse.
     */
    private static double parseDpiProperty(final Properties props, String name) {
        try {
            return new TextOps(props.getProperty(name)).toDouble();
        } catch (final Throwable exc) {
            throw new RuntimeException(new TextBuilder()
                .append("Error loading Templater DPI from 'templater:dpi' system property.\nPlease check if correct value was passed. Found: ")
                .append(props.getProperty(name)).toString());
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
