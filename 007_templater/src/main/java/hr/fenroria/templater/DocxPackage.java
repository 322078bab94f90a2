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

final class DocxPackage {

    public final Configuration configuration;
    public final DocumentBuilderFactory documentBuilderFactory;
    public final TransformerFactory transformerFactory;
    public final XMLInputFactory xmlInputFactory;
    public final XMLOutputFactory xmlOutputFactory;
    public final DocumentFactory.CancellationToken cancellation;
    public final DocumentBuilder documentBuilder;
    public final Finalizer buffer = new Finalizer();
    public final ArrayList<ArchiveEntry> entries = new ArrayList<>();
    private final HashSet<String> entryNamesUpper = new HashSet<>();
    private final HashMap<String, HashSet<String>> nameSets = new HashMap<>();
    private final ArchiveEntry mainPart;
    private static final AttributeName namespaceNode;
    public static final AttributeName typeAttr;
    public static final AttributeName targetAttr;
    public static final AttributeName idAttr;
    public static final AttributeName relTypeAttr;
    private static final AttributeName relationshipNode;
    private static final AttributeName relationshipsNode;
    private static final AttributeName nameAttr;
    static final AttributeName valueAttr;
    static final AttributeName keyAttr;
    private ArrayList<NodeHandle> nodeCache;
    private static final ArrayList<TemplateNode> emptyNodes = new ArrayList<>(0);
    private static final byte[] emptyBytes = new byte[0];
    private static final AttributeName embeddedNode;
    private static final AttributeName externalNode;
    private static final AttributeName hiddenNode;
    private static final AttributeName tagMapNode;
    private static final AttributeName keyAttrNode;
    private static final AttributeName entryNode;
    private static final AttributeName flagNode;
    private static final AttributeName emptyValueNode;
    private static final AttributeName fieldModeNode;
    private static final AttributeName openTagNode;
    private static final AttributeName closeTagNode;
    private static final AttributeName bracketNode;
    private static final AttributeName bracesNode;
    private static final AttributeName chevronsNode;
    private static final byte[] blankXmlBytes;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        // the string table is stored as XOR-masked, length-prefixed chunks in two segments
        String[] table = new String[98];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        boolean secondSegment = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondSegment) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0006';
            position = -1;
            secondSegment = true;
        }
        encodedStrings = table;
        decodedStrings = new String[98];
        namespaceNode = AttributeName.of(lookupString(24294, 28963), lookupString(24297, 289));
        typeAttr = AttributeName.of(lookupString(24314, 4334));
        targetAttr = AttributeName.of(lookupString(24265, -15212));
        idAttr = AttributeName.of(lookupString(24308, -2259));
        relTypeAttr = AttributeName.of(lookupString(24248, -15234));
        relationshipNode = AttributeName.of(lookupString(24270, -24116), lookupString(24240, -9483));
        relationshipsNode = AttributeName.of(lookupString(24296, 25172), lookupString(24315, -25995));
        nameAttr = AttributeName.of(lookupString(24288, 31479));
        valueAttr = AttributeName.of(lookupString(24275, 20687));
        keyAttr = AttributeName.of(lookupString(24249, -23624));
        embeddedNode = AttributeName.of(lookupString(24257, 18967));
        externalNode = AttributeName.of(lookupString(24318, -2997));
        hiddenNode = AttributeName.of(lookupString(24255, -14727));
        tagMapNode = AttributeName.of(lookupString(24237, -24774));
        keyAttrNode = AttributeName.of(lookupString(24242, -24812));
        entryNode = AttributeName.of(lookupString(24286, 6814));
        flagNode = AttributeName.of(lookupString(24279, 5444));
        emptyValueNode = AttributeName.of(lookupString(24305, -2883));
        fieldModeNode = AttributeName.of(lookupString(24312, -7389));
        openTagNode = AttributeName.of(lookupString(24310, 25596));
        closeTagNode = AttributeName.of(lookupString(24245, 32003));
        bracketNode = AttributeName.of(lookupString(24287, -21327));
        bracesNode = AttributeName.of(lookupString(24219, -22832));
        chevronsNode = AttributeName.of(lookupString(24306, 24931));
        blankXmlBytes = lookupString(24319, 2040).getBytes(StandardCharsets.UTF_8);
    }

    public DocxPackage(InputStream stream, DocumentFactory.CancellationToken cancellation, Configuration configuration,
                       DocumentBuilderFactory documentBuilderFactory, TransformerFactory transformerFactory,
                       XMLInputFactory xmlInputFactory, XMLOutputFactory xmlOutputFactory) {
        this.cancellation = cancellation;
        this.configuration = configuration;
        this.documentBuilderFactory = documentBuilderFactory;
        this.transformerFactory = transformerFactory;
        this.xmlInputFactory = xmlInputFactory;
        this.xmlOutputFactory = xmlOutputFactory;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            ZipInputStream in = new ZipInputStream(stream);
            for (ZipEntry zipEntry = in.getNextEntry(); zipEntry != null; zipEntry = in.getNextEntry()) {
                if (!zipEntry.isDirectory()) {
                    byte[] buffer = Utils.readBytes(in, (int) zipEntry.getSize());
                    String name = zipEntry.getName();
                    String nameLower = name.toLowerCase(Locale.ROOT);
                    if (nameLower.endsWith(lookupString(24317, 18168)) || nameLower.endsWith(lookupString(24295, -28624))
                            || nameLower.endsWith(lookupString(24225, -15679))) {
                        TemplateSource source = new TemplateSource(new ByteArrayInputStream(buffer), xmlInputFactory);
                        ArchiveEntry entry = ArchiveEntry.create(source, zipEntry.toString(), buffer);
                        addEntry(entry);
                    } else {
                        ArchiveEntry entry = ArchiveEntry.create(zipEntry.toString(), zipEntry.getMethod(), buffer);
                        addEntry(entry);
                    }
                }
            }
            mainPart = Common.findFirst(entries, e -> lookupString(24291, -8323).equals(e.name));
            if (mainPart == null) {
                throw new FileNotFoundException(lookupString(24298, -16065));
            }
        } catch (Throwable e) {
            throw castAsNonCheckedIOException(e);
        }
    }

    private ArchiveEntry addEntry(ArchiveEntry entry) {
        entries.add(entry);
        entryNamesUpper.add(entry.name.toUpperCase(Locale.ROOT));
        return entry;
    }

    public final TemplateSource openXmlSource(byte[] data) {
        try {
            return new TemplateSource(new ByteArrayInputStream(data), xmlInputFactory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public final ArchiveEntry findEntry(Predicate<ArchiveEntry> predicate) {
        return Common.findFirst(entries, predicate);
    }

    public final ArchiveEntry findEntryByName(String path, boolean required) {
        for (ArchiveEntry entry : entries) {
            if (entry.name.equals(path)) {
                return entry;
            }
        }
        if (required) {
            throw new IllegalArgumentException(lookupString(24266, 16215).concat(String.valueOf(path)));
        } else {
            return null;
        }
    }

    private ArrayList<NodeHandle> getNodeHandles() {
        if (nodeCache == null) {
            nodeCache = new ArrayList<>();
            ArrayList<TemplateNode> list = mainPart.root().findChildren(relationshipsNode);
            for (TemplateNode node : list) {
                nodeCache.add(new NodeHandle(node));
            }
        }
        return nodeCache;
    }

    public final ArrayList<ArchiveEntry> getEntriesByNodeNames(Set<String> names) {
        HashSet<String> resolved = new HashSet<>();
        for (NodeHandle handle : getNodeHandles()) {
            if (names.contains(handle.id) && !handle.value.isEmpty()) {
                resolved.add(handle.resolveValue());
            }
        }
        return Common.filter(entries, e -> resolved.contains(e.name));
    }

    public final ArrayList<ArchiveEntry> getContentEntries() {
        return Common.filter(entries, e -> e.name.startsWith(lookupString(24247, 28049)) &&
                !e.name.startsWith(lookupString(24316, 13348)) &&
                e.name.endsWith(lookupString(24282, 13725)));
    }

    public final Map.Entry<String, Map.Entry<String, String>[]> findTemplateEntry() {
        Map.Entry<String, String>[] properties = EmptyHolder.EMPTY;
        for (ArchiveEntry entry : entries) {
            if (entry.name.startsWith(lookupString(24261, -14088)) && !entry.name.startsWith(lookupString(24289, 17477)) &&
                    entry.name.endsWith(lookupString(24295, -28624))) {
                ArrayList<TemplateNode> nodes = getNodesFor(entry.name);
                for (TemplateNode node : nodes) {
                    if (lookupString(24304, 13233).equals(node.getAttributeValue(typeAttr))) {
                        ArchiveEntry target = findEntryByName(Common.resolvePath(entry.name, node.getAttributeValue(targetAttr)), false);
                        if (target != null) {
                            XmlElement targetRoot = target.xml().element;
                            boolean hasConfiguration = false;
                            if (targetRoot.attributes != null) {
                                for (MarkupAttribute attr : targetRoot.attributes) {
                                    if (lookupString(24280, -19061).equals(attr.name)) {
                                        hasConfiguration = true;
                                        break;
                                    }
                                }
                            }
                            if (hasConfiguration) {
                                if (entry.isCustomProperty()) {
                                    properties = readPropertyPairs(entry.xml().element);
                                    return new AbstractMap.SimpleEntry<>(entry.name, properties);
                                }
                            }
                        }
                    }
                }
            }
        }
        return new AbstractMap.SimpleEntry<>(null, properties);
    }

    public final ArrayList<ArchiveEntry> getEntriesFor(String sourceFile) {
        return getEntriesByNodeNames(Collections.singleton(sourceFile));
    }

    public final NodeHandle requireNodeHandle(String sourceFile) {
        NodeHandle firstNode = Common.findFirst(getNodeHandles(), nc -> nc.value.equals(sourceFile));
        if (firstNode == null) {
            throw new IllegalArgumentException(lookupString(24235, -6289).concat(String.valueOf(sourceFile)));
        }
        return firstNode;
    }

    public final ArchiveEntry getEntryForNode(String sourceFile, String templatePart, String termName) {
        NodeHandle firstNode = Common.findFirst(getNodeHandles(), nc -> nc.id.equals(sourceFile));

        String targetFile = termName;
        if (firstNode != null) {
            if (!firstNode.value.isEmpty()) {
                targetFile = firstNode.resolveValue();
            }
        } else {
            NodeHandle firstParent = Common.findFirst(getNodeHandles(), nc -> nc.id.equals(templatePart));
            if (firstParent != null) {
                if (!firstParent.value.isEmpty()) {
                    targetFile = firstParent.resolveValue();
                }
            }
        }

        String tf = targetFile;
        ArchiveEntry firstEntry = Common.findFirst(entries, e -> e.name.equals(tf));
        if (firstEntry == null) {
            throw new IllegalArgumentException(lookupString(24259, -2421) + tf + "");
        }
        return firstEntry;
    }

    public final OutputStream writeArchive(OutputStream stream, Map.Entry<X509Certificate, PrivateKey> signKey) {
        try {
            if (entries.isEmpty()) {
                return stream;
            }
            ZipOutputStream out = new ZipOutputStream(stream);
            Transformer transformer = this.transformerFactory.newTransformer();
            EntryWriterHook writerHook;
            if (signKey != null) {
                writerHook = createSignatureWriter(this, out, signKey.getKey(), signKey.getValue());
            } else {
                writerHook = null;
            }
            CRC32 crc32 = new CRC32();
            for (ArchiveEntry entry : entries) {
                ZipEntry zipEntry = new ZipEntry(entry.name);
                zipEntry.setMethod(entry.method);
                cancellation.throwIfCancellationRequested();
                buffer.reset();
                if (writerHook != null) {
                    entry.writeTo(buffer, buffer, xmlOutputFactory, cancellation);
                    zipEntry.setSize(buffer.size());
                    if (entry.method == ZipEntry.STORED) {
                        crc32.reset();
                        crc32.update(buffer.rawBytes(), 0, buffer.size());
                        zipEntry.setCrc(crc32.getValue());
                    }
                    out.putNextEntry(zipEntry);
                    out.write(buffer.rawBytes(), 0, buffer.size());
                    writerHook.onEntry(entry, buffer.rawBytes(), buffer.size());
                } else {
                    int size = -1;
                    if (entry.raw || entry.source != null || entry.encrypted != null) {
                        // passthrough
                    } else if (entry.method == ZipEntry.STORED) {
                        // must precalculate
                        crc32.reset();
                        crc32.update(entry.data);
                        zipEntry.setCrc(crc32.getValue());
                        zipEntry.setSize(entry.data.length);
                        size = entry.data.length;
                    }
                    if (entry.method == ZipEntry.STORED && size == -1) {
                        // can't stream as size and CRC are unknown, must prebuffer
                        entry.writeTo(buffer, buffer, xmlOutputFactory, cancellation);
                        zipEntry.setSize(buffer.size());
                        crc32.reset();
                        crc32.update(buffer.rawBytes(), 0, buffer.size());
                        zipEntry.setCrc(crc32.getValue());
                        out.putNextEntry(zipEntry);
                        out.write(buffer.rawBytes(), 0, buffer.size());
                    } else {
                        out.putNextEntry(zipEntry);
                        entry.writeTo(out, buffer, xmlOutputFactory, cancellation);
                    }
                }
                out.closeEntry();
            }
            if (writerHook != null) {
                writerHook.onFinish(transformer, buffer);
            }
            out.finish();
            return out;
        } catch (Throwable e) {
            throw castAsNonCheckedIOException(e);
        }
    }

    public final void upsertCustomProperty(String name, String value) {
        TemplateNode root = mainPart.root();
        ArrayList<TemplateNode> nodes = root.findChildren(relationshipNode);
        if (Common.anyMatch(nodes, n -> name.equalsIgnoreCase(n.getAttributeValue(nameAttr)))) {
            return;
        }
        TemplateNode node = new TemplateNode(relationshipNode, root.prefix);
        node.setAttribute(nameAttr, name);
        node.setAttribute(valueAttr, value);
        if (!nodes.isEmpty()) {
            TemplateNode last = nodes.get(nodes.size() - 1);
            last.insertBefore(node);
        } else {
            root.prependChild(node);
        }
    }

    private void appendNode(String path, String name) {
        TemplateNode node = new TemplateNode(relationshipsNode, mainPart.prefix());
        node.setAttribute(valueAttr, name);
        node.setAttribute(keyAttr, path);
        mainPart.root().addChild(node);
        getNodeHandles().add(new NodeHandle(node));
    }

    public final ArchiveEntry findEntryByPath(String sourceFile) {
        String target = relsPathFor(sourceFile);
        return Common.findFirst(entries, e -> e.name.equals(target));
    }

    public final ArchiveEntry getOrCreateEntry(String sourceFile) {
        ArchiveEntry entry = findEntryByPath(sourceFile);
        if (entry != null) {
            return entry;
        }
        String relName = relsPathFor(sourceFile);
        XmlElement xml = new XmlElement(lookupString(24301, -17996));
        entry = addEntry(ArchiveEntry.create(new TemplateSource(xml), relName, emptyBytes));
        TemplateNode root = entry.root();
        root.setNamespace("", namespaceNode.uri);
        return entry;
    }

    public final String createRelationshipId(String sourceFile, String type, ArchiveEntry part) {
        String relId = nextId(sourceFile);
        addRelationshipNode(sourceFile, type, "" + part.name, relId);
        return relId;
    }

    public final String nextId(String sourceFile) {
        HashSet<String> names = nameSets.get(sourceFile);
        if (names == null) {
            names = new HashSet<>();
            ArrayList<TemplateNode> relList = getNodesFor(sourceFile);
            for (TemplateNode node : relList) {
                names.add(node.getAttributeValue(idAttr));
            }
            nameSets.put(sourceFile, names);
        }
        String relId;
        for (int i = 1; ; i++) {
            relId = lookupString(24243, 25420) + (names.size() + i);
            if (!names.contains(relId)) {
                break;
            }
        }
        names.add(relId);
        return relId;
    }

    public final TemplateNode addRelationshipNode(String sourceFile, String type, String target, String relId) {
        HashSet<String> names = nameSets.get(sourceFile);
        if (names != null) {
            names.add(relId);
        }
        ArchiveEntry relEntry = getOrCreateEntry(sourceFile);
        TemplateNode relNode = relEntry.root();
        TemplateNode newNode = new TemplateNode(namespaceNode, relEntry.prefix());
        relNode.addChild(newNode);
        newNode.setAttribute(idAttr, relId);
        newNode.setAttribute(typeAttr, type);
        newNode.setAttribute(targetAttr, target);
        return newNode;
    }

    public final ArrayList<TemplateNode> getNodesFor(String sourceFile) {
        ArchiveEntry relEntry = findEntryByPath(sourceFile);
        if (relEntry == null) {
            return emptyNodes;
        }
        TemplateNode relNode = relEntry.root();
        return relNode.getChildren();
    }

    public final void setNodeTarget(ArchiveEntry part, String targetFile, String newTarget) {
        String relName = relsPathFor(part.name);
        ArchiveEntry relEntry = Common.findFirst(entries, e -> e.name.equals(relName));
        if (relEntry == null) {
            return;
        }
        TemplateNode root = relEntry.root();
        TemplateNode node = root.findChildMatching(n -> targetFile.equals(n.getAttributeValue(idAttr)));
        if (node != null) {
            node.setAttribute(targetAttr, newTarget);
        }
    }

    public final TemplateNode findNodeByType(ArchiveEntry part, String targetFile) {
        String relName = relsPathFor(part.name);
        ArchiveEntry relEntry = Common.findFirst(entries, e -> e.name.equals(relName));
        if (relEntry == null) {
            return null;
        }
        TemplateNode root = relEntry.root();
        return root.findChildMatching(n -> targetFile.equals(n.getAttributeValue(idAttr)));
    }

    public final void removeNode(ArchiveEntry part, String targetFile) {
        String relName = relsPathFor(part.name);
        ArchiveEntry relEntry = Common.findFirst(entries, e -> e.name.equals(relName));
        if (relEntry == null) {
            return;
        }
        TemplateNode root = relEntry.root();
        TemplateNode node = root.findChildMatching(n -> targetFile.equals(n.getAttributeValue(idAttr)));
        if (node != null) {
            node.removeFromParent();
        }
    }

    public final void removeEntry(ArchiveEntry part) {
        entries.remove(part);
        entryNamesUpper.remove(part.name.toUpperCase(Locale.ROOT));
        String partName = "" + part.name;
        TemplateNode node = mainPart.root().findChildMatching(n -> partName.equals(n.getAttributeValue(keyAttr)));
        if (node == null) {
            throw new IllegalArgumentException(lookupString(24311, -28873) + part.name);
        }
        getNodeHandles().removeIf(h -> h.node == node);
        node.removeFromParent();
        ArchiveEntry relsPart = findEntryByPath(part.name);
        if (relsPart == null) {
            return;
        }
        entries.remove(relsPart);
        entryNamesUpper.remove(relsPart.name.toUpperCase(Locale.ROOT));
        String relsName = "" + relsPart.name;
        TemplateNode relsNode = mainPart.root().findChildMatching(n -> relsName.equals(n.getAttributeValue(keyAttr)));
        if (relsNode == null) {
            return;
        }
        getNodeHandles().removeIf(h -> h.node == relsNode);
        relsNode.removeFromParent();
    }

    public final ArchiveEntry addDerivedEntry(String prefix, String id, String inflect, ArchiveEntry source) {
        String newName = uniqueEntryName(prefix + "" + id, inflect, source.defaultExtension);
        ArchiveEntry relsEntry = Common.findFirst(entries, e -> e.name.equals(relsPathFor(source.name)));
        if (relsEntry != null) {
            ArchiveEntry relsCopy = relsEntry.withName(relsPathFor(newName), buffer, xmlInputFactory, xmlOutputFactory, cancellation);
            addEntry(relsCopy);
        }
        return addEntry(source.withName(newName, buffer, xmlInputFactory, xmlOutputFactory, cancellation));
    }

    public final ArchiveEntry addXmlEntry(String prefix, String id, TemplateSource source) {
        return addEntry(ArchiveEntry.create(source, uniqueEntryName(prefix, id, lookupString(24295, -28624)), emptyBytes));
    }

    public final ArchiveEntry addBinaryEntry(String prefix, int method, String id, byte[] content, String suffix) {
        return addEntry(ArchiveEntry.create(uniqueEntryName(prefix, id, suffix), method, content));
    }

    public final PositionedImage createPositionedImage(String prefix, Document document) {
        String widthAttr = document.getDocumentElement().getAttribute(lookupString(24231, 29032)).toLowerCase(Locale.ROOT);
        String heightAttr = document.getDocumentElement().getAttribute(lookupString(24218, 20095)).toLowerCase(Locale.ROOT);
        Attr viewBox = document.getDocumentElement().getAttributeNode(lookupString(24269, 7530));
        float w = -1, h = -1;
        boolean convertToDpi = false;
        if (!widthAttr.isEmpty() && !heightAttr.isEmpty()) {
            convertToDpi = widthAttr.endsWith(lookupString(24228, -25149));
            if (widthAttr.endsWith(lookupString(24281, -6663)) || widthAttr.endsWith(lookupString(24256, -12845))) {
                widthAttr = widthAttr.substring(0, widthAttr.length() - 2);
            }
            if (heightAttr.endsWith(lookupString(24281, -6663)) || heightAttr.endsWith(lookupString(24258, -14770))) {
                heightAttr = heightAttr.substring(0, heightAttr.length() - 2);
            }
            try {
                w = Float.parseFloat(widthAttr);
            } catch (NumberFormatException ignored) {
            }
            try {
                h = Float.parseFloat(heightAttr);
            } catch (NumberFormatException ignored) {
            }
        }
        if (viewBox != null && (w < 0 || h < 0)) {
            String[] parts = Utils.split(viewBox.getValue(), ' ');
            if (parts.length == 4) {
                convertToDpi = true;
                if (w < 0) {
                    try {
                        w = Float.parseFloat(parts[2]);
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (h < 0) {
                    try {
                        h = Float.parseFloat(parts[3]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        if (convertToDpi) {
            if (w > 630 && h > 0) {
                float r = w / 630;
                w = 630;
                h /= r;
            }
        }
        if (w < 0 || h < 0) {
            w = 200;
            h = 150;
        }

        upsertCustomProperty(lookupString(24267, -22761), lookupString(24278, 26752));
        ArchiveEntry entry = addEntry(ArchiveEntry.create(uniqueEntryName(prefix, lookupString(24277, -27768), lookupString(24264, 22548)),
                ZipEntry.DEFLATED, serializeDocument(document)));
        return new PositionedImage(entry, (long) (w * 914400 / 96), (long) (h * 914400 / 96));
    }

    private byte[] serializeDocument(Document document) {
        cancellation.throwIfCancellationRequested();
        buffer.reset();
        try {
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(lookupString(24309, -30179), lookupString(24302, 836));
            transformer.transform(new DOMSource(document), new StreamResult(buffer));
        } catch (TransformerException e) {
            throw new IllegalArgumentException(lookupString(24236, -15347), e);
        }
        return buffer.toByteArray();
    }

    private String uniqueEntryName(String prefix, String id, String suffix) {
        int maxId = 0;
        for (ArchiveEntry e : entries) {
            if (e.name.startsWith(prefix) && e.name.endsWith(suffix)) {
                maxId++;
            }
        }
        String name;
        do {
            maxId++;
            name = prefix + maxId + suffix;
        } while (entryNamesUpper.contains(name.toUpperCase(Locale.ROOT)));
        String typeName = "" + name;
        appendNode(typeName, id);
        return name;
    }

    public static String relsPathFor(String name) {
        int last = name.lastIndexOf('/') + 1;
        String back = name.substring(last);
        String front = name.substring(0, last);
        String relName = front + lookupString(24232, 30254) + back + lookupString(24260, -27339);
        return relName;
    }

    private static Attribute findFirstValue(TemplateNode root, AttributeName elementName) {
        ArrayList<TemplateNode> nodes = root.findDescendants(elementName);
        Attribute valueAttr = null;
        if (!nodes.isEmpty()) {
            valueAttr = nodes.get(0).findAttribute(Common.linkAttr);
        }
        return valueAttr;
    }

    public final void addImage(String prefix, String parentEntryName, TemplateNode root, ImageInfo info) {
        if (findFirstValue(root, Common.svgNode) != null) {
            throw new IllegalArgumentException(lookupString(24307, -8353));
        }
        Attribute valueAttr = findFirstValue(root, Common.pngNode);
        if (valueAttr == null) {
            throw new IllegalArgumentException(lookupString(24285, -5412).concat(String.valueOf(root)));
        }
        addImageEntry(prefix, parentEntryName, info, valueAttr);
    }

    public final void addSvgImage(String prefix, String parentEntryName, TemplateNode root, Document document,
                                  Function<Document, ImageInfo> pngGenerator) {
        Attribute svgAttr = findFirstValue(root, Common.svgNode);
        if (svgAttr == null) {
            throw new IllegalArgumentException(lookupString(24227, 10008));
        }
        Attribute pngAttr = findFirstValue(root, Common.pngNode);
        ArchiveEntry svgEntry = addBinaryEntry(prefix + lookupString(24283, 8054), ZipEntry.DEFLATED, lookupString(24277, -27768),
                serializeDocument(document), lookupString(24290, 1596));
        svgAttr.setValue(createRelationshipId(parentEntryName, lookupString(24253, 17667), svgEntry));
        if (pngAttr != null) {
            ImageInfo png = pngGenerator.apply(document);
            if (png != null) {
                addImageEntry(prefix, parentEntryName, png, pngAttr);
            }
        }
    }

    private void addImageEntry(String prefix, String parentEntryName, ImageInfo info, Attribute attribute) {
        ArchiveEntry entry = addBinaryEntry(prefix + lookupString(24276, 5582), ZipEntry.STORED,
                lookupString(24303, 23613) + info.extension, info.content, "" + info.extension);
        attribute.setValue(createRelationshipId(parentEntryName, lookupString(24233, -19660), entry));
    }

    private static void collectRelatedEntries(ArchiveEntry entry, DocxPackage source, TemplateNode relNode,
                                              LinkedHashSet<ArchiveEntry> set, ArrayList<EntryNodePair<ArchiveEntry, TemplateNode>> list) {
        list.add(new EntryNodePair<>(entry, relNode));
        if (lookupString(24224, -11030).equals(relNode.getAttributeValue(relTypeAttr))) {
            return;
        }
        String targetFile = Common.resolvePath(entry.name.substring(0, entry.name.length() - entry.extension.length() - 1), relNode.getAttributeValue(targetAttr));
        if (targetFile.startsWith("")) {
            targetFile = targetFile.substring(1);
        }
        ArchiveEntry target = source.findEntryByName(targetFile, false);
        if (target == null) {
            return;
        }
        if (!set.add(target)) {
            return;
        }
        ArchiveEntry targetRelEntry = source.findEntryByPath(target.name);
        if (targetRelEntry != null) {
            ArrayList<TemplateNode> sourceRelNodes = source.getNodesFor(target.name);
            for (TemplateNode sourceRelNode : sourceRelNodes) {
                collectRelatedEntries(targetRelEntry, source, sourceRelNode, set, list);
            }
        }
    }

    private static EntryWriterHook createSignatureWriter(DocxPackage parser, ZipOutputStream zipWriter,
                                                         X509Certificate cert, PrivateKey key) {
        try {
            parser.upsertCustomProperty(lookupString(24292, 9821), lookupString(24252, 27715));
            parser.upsertCustomProperty(lookupString(24299, -14008), lookupString(24244, 2158));
            ArchiveEntry mainPart2 = parser.findEntryByName(lookupString(24229, 16825), true);
            LinkedHashSet<ArchiveEntry> entries = new LinkedHashSet<>();
            ArrayList<EntryNodePair<ArchiveEntry, TemplateNode>> list = new ArrayList<>();
            TemplateNode mainRoot = mainPart2.root();
            ArrayList<TemplateNode> nodes = mainRoot.findChildren(namespaceNode);
            for (TemplateNode node : nodes) {
                String nodeType = node.getAttributeValue(typeAttr);
                if (!lookupString(24254, -4673).equals(nodeType)) {
                    continue;
                }
                collectRelatedEntries(mainPart2, parser, node, entries, list);
            }
            Date currentDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            offset /= 60000;
            int hours = Math.abs(offset);
            hours /= 60;
            int minutes = Math.abs(offset);
            minutes -= minutes / 60 * 60;
            SimpleDateFormat df = new SimpleDateFormat(lookupString(24273, 29540));
            String text = df.format(currentDate);
            int end = text.lastIndexOf('.') + 2;
            text = text.substring(0, end) + (offset > 0 ? "" : "") + (hours < 10 ? "" : "") + hours + "" + (minutes < 10 ? "" : "") + minutes;
            String signInstant = text;
            Document signInfo = parser.documentBuilder.parse(new ByteArrayInputStream((lookupString(24268, 28358) +
                    signInstant + lookupString(24274, 26285)).getBytes(StandardCharsets.UTF_8)));
            Element objectSignature = parser.documentBuilder.parse(new ByteArrayInputStream(blankXmlBytes)).getDocumentElement();

            HashMap<String, String> partIds = mapNodes(parser.mainPart, relationshipNode, nameAttr, 0);
            HashMap<String, String> relIds = mapNodes(parser.mainPart, relationshipsNode, keyAttr, 1);
            SignatureWriter writer = new SignatureWriter(zipWriter, entries, list, cert, key, signInfo, objectSignature, signInstant, partIds, relIds);
            TemplateNode rel = new TemplateNode(namespaceNode, "");
            rel.setAttribute(typeAttr, lookupString(24250, -15239));
            rel.setAttribute(targetAttr, lookupString(24271, 24126));
            rel.setAttribute(idAttr, writer.id);
            mainPart2.root().addChild(rel);
            return writer;
        } catch (Throwable e) {
            throw castAsNonCheckedIOException(e);
        }
    }

    private static HashMap<String, String> mapNodes(ArchiveEntry part, AttributeName nodeType, AttributeName keyAttrName, int trimPrefix) {
        HashMap<String, String> partIds = new HashMap<>();
        ArrayList<TemplateNode> nodes = part.root().findChildren(nodeType);
        for (TemplateNode n : nodes) {
            String name = n.getAttributeValue(keyAttrName);
            name = name.substring(trimPrefix);
            String id = n.getAttributeValue(valueAttr);
            partIds.put(name, id);
        }
        return partIds;
    }

    public static OpenedPackage open(InputStream stream, boolean copyBytes, boolean buildSession, boolean disableSignature,
                                     DocumentFactory.CancellationToken cancellation, Configuration configuration, DocumentBuilderFactory documentBuilderFactory,
                                     TransformerFactory transformerFactory, XMLInputFactory xmlInputFactory, XMLOutputFactory xmlOutputFactory) {

        byte[] copy = null;
        ExternalPart externalPart = null;
        DocxPackage parser;
        if (copyBytes) {
            if (buildSession) {
                externalPart = new ExternalPart();
            }
            copy = Utils.readAll(stream);
            parser = new DocxPackage(new ByteArrayInputStream(copy), cancellation, configuration,
                    documentBuilderFactory, transformerFactory, xmlInputFactory, xmlOutputFactory);
        } else {
            parser = new DocxPackage(stream, cancellation, configuration,
                    documentBuilderFactory, transformerFactory, xmlInputFactory, xmlOutputFactory);
        }

        if (disableSignature) {
            ArchiveEntry docEntry = parser.findEntryByName(lookupString(24313, 27183), true);
            TemplateNode root = docEntry.root();
            TemplateNode signNode = root.findChildMatching(n -> lookupString(24262, 6487).equals(n.getAttributeValue(typeAttr)));
            if (signNode != null) {
                throw new UnsupportedOperationException(lookupString(24251, 19447));
            }
        }

        return new OpenedPackage(parser, copy, externalPart);
    }

    public static Map.Entry<String, String>[] readPropertyPairs(XmlElement source) {
        XmlElement props = null;
        String propsType = tagMapNode.name;
        if (source.children != null) {
            for (int i = 0; i < source.children.size(); i++) {
                Content child = source.children.get(i);
                if (child instanceof XmlElement) {
                    XmlElement el = (XmlElement) child;
                    if (propsType.equals(el.name)) {
                        props = el;
                        break;
                    }
                }
            }
        }
        if (props == null) {
            return EmptyHolder.EMPTY;
        }

        ArrayList<Map.Entry<String, String>> list = new ArrayList<>();
        for (XmlElement node : props.getChildElements(entryNode.name)) {
            String key = node.getText();
            String value = node.getAttribute(keyAttrNode.name);
            if (key != null && key.length() > 0) {
                if (value.length() > 0) {
                    list.add(new AbstractMap.SimpleEntry<>(value, key));
                }
            }
        }
        if (list.isEmpty()) {
            return EmptyHolder.EMPTY;
        }
        return list.toArray(EmptyHolder.EMPTY);
    }

    public final Function<Element, OutputStream> createWriter(ExternalPart ep, DocumentOptions options, byte[] originalBytes,
                                                              String textBoxSourceFile, String jsonDefinition,
                                                              Map.Entry<X509Certificate, PrivateKey> signKey,
                                                              Supplier<OutputStream> streamFactory, Consumer<String> onWarnings) {
        return buildDocument -> {
            try {
                if (configuration != null && configuration.isEnabled()) {
                    if (options != null) {
                        if (options.flattenParts && originalBytes != null ||
                                options.keepParts && originalBytes != null) {
                            DocxPackage package2;
                            try {
                                package2 = new DocxPackage(new ByteArrayInputStream(originalBytes), cancellation, configuration,
                                        documentBuilderFactory, transformerFactory, xmlInputFactory, xmlOutputFactory);
                            } catch (RuntimeException e) {
                                throw e;
                            } catch (Exception e) {
                                if (e instanceof IOException) {
                                    throw new UncheckedIOException((IOException) e);
                                }
                                throw new RuntimeException(e);
                            }
                            String definitionName = jsonDefinition;
                            if (definitionName == null) {
                                TemplateSource se = new TemplateSource(new XmlElement(lookupString(24300, 1462)));
                                ArchiveEntry conf = package2.addXmlEntry(lookupString(24239, -31145), lookupString(24234, -32311), se);
                                try {
                                    se = new TemplateSource(new ByteArrayInputStream((lookupString(24263, 25350) +
                                            UUID.randomUUID().toString().toUpperCase() +
                                            lookupString(24246, 22373)).getBytes(StandardCharsets.UTF_8)), xmlInputFactory);
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                } catch (XMLStreamException e) {
                                    throw new RuntimeException(e);
                                }
                                ArchiveEntry props = package2.addXmlEntry(lookupString(24272, -12104), lookupString(24241, -9662), se);
                                package2.addRelationshipNode(conf.name, lookupString(24226, 31109), "" + props.name, lookupString(24230, 3258));
                                package2.createRelationshipId(textBoxSourceFile, lookupString(24238, -12239), conf);
                                definitionName = conf.name;
                            }
                            ArchiveEntry mainEntry = package2.findEntryByName(definitionName, true);
                            TemplateNode mainRoot = mainEntry.root();
                            TemplateNode embeddedPart = mainRoot.findChild(embeddedNode);
                            TemplateNode flagged = mainRoot.findChild(externalNode);
                            if (buildDocument != null) {
                                if (embeddedPart != null) {
                                    embeddedPart.copyFrom(buildDocument);
                                } else {
                                    mainRoot.addChild(mainRoot.parseElement(buildDocument));
                                }
                                applyHidden(options, mainEntry, null);
                                applyFlags(options, mainEntry, null);
                            } else {
                                if (embeddedPart != null) {
                                    embeddedPart.removeFromParent();
                                }
                                applyHidden(options, mainEntry, Boolean.FALSE);
                                applyFlags(options, mainEntry, Boolean.FALSE);
                            }
                            if (options.keepParts && ep != null) {
                                DocumentBuilder documentBuilder;
                                try {
                                    documentBuilder = package2.documentBuilderFactory.newDocumentBuilder();
                                } catch (ParserConfigurationException e) {
                                    throw new RuntimeException(e);
                                }
                                Element root = ep.buildElement(documentBuilder, package2.transformerFactory);
                                if (root == null) {
                                    if (flagged != null) {
                                        flagged.removeFromParent();
                                    }
                                } else {
                                    if (flagged != null) {
                                        flagged.copyFrom(root);
                                    } else {
                                        mainRoot.addChild(mainRoot.parseElement(root));
                                    }
                                }
                            } else {
                                if (flagged != null) {
                                    flagged.removeFromParent();
                                }
                            }
                            applyFieldMode(options, mainEntry);
                            applyTagMap(options, mainEntry);
                            applyCharacterOptions(options, mainEntry);
                            try {
                                return package2.writeArchive(streamFactory.get(), signKey);
                            } catch (RuntimeException e) {
                                throw e;
                            } catch (Exception e) {
                                if (e instanceof IOException) {
                                    throw new UncheckedIOException((IOException) e);
                                }
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
                if (configuration != null) {
                    configuration.report(onWarnings);
                } else {
                    onWarnings.accept(lookupString(24293, 19644));
                }
                if (jsonDefinition != null) {
                    ArchiveEntry itemProps = findEntryByName(jsonDefinition, true);
                    TemplateNode mainRoot = itemProps.root();
                    TemplateNode props = mainRoot.findChild(embeddedNode);
                    if (props != null) {
                        props.removeFromParent();
                    }
                    applyHidden(options, itemProps, Boolean.FALSE);
                    applyFlags(options, itemProps, Boolean.FALSE);
                    applyFieldMode(options, itemProps);
                    applyCharacterOptions(options, itemProps);
                }
                try {
                    return writeArchive(streamFactory.get(), signKey);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        throw new UncheckedIOException((IOException) e);
                    }
                    throw new RuntimeException(e);
                }
            } catch (Throwable e) {
                throw castAsNonCheckedIOException(e);
            }
        };
    }

    private static void applyHidden(DocumentOptions options, ArchiveEntry part, Boolean value) {
        if (options == null) {
            return;
        }
        Boolean hidden = options.hidden != null ? options.hidden : value;
        if (hidden == null) {
            return;
        }
        TemplateNode root = part.root();
        TemplateNode hiddenFlag = root.findChild(hiddenNode);
        if (hidden) {
            if (hiddenFlag == null) {
                root.addChild(new TemplateNode(hiddenNode, root.prefix));
            }
        } else {
            if (hiddenFlag != null) {
                hiddenFlag.removeFromParent();
            }
        }
    }

    private static void applyFlags(DocumentOptions options, ArchiveEntry part, Boolean value) {
        if (options == null) {
            return;
        }
        Boolean flag = options.flag != null ? options.flag : value;
        if (flag == null) {
            return;
        }
        TemplateNode root = part.root();
        TemplateNode flaggedFlag = root.findChild(flagNode);
        if (flag) {
            root.setAttribute(emptyValueNode, "");
            if (flaggedFlag == null && Boolean.TRUE.equals(options.flagValue)) {
                root.addChild(new TemplateNode(flagNode, root.prefix));
            } else if (flaggedFlag != null && Boolean.FALSE.equals(options.flagValue)) {
                flaggedFlag.removeFromParent();
            }
        } else {
            Attribute attrib = root.findAttribute(emptyValueNode);
            if (attrib != null) {
                root.clearAttribute(attrib.name);
            }
            if (flaggedFlag != null) {
                flaggedFlag.removeFromParent();
            }
        }
    }

    private static void applyFieldMode(DocumentOptions options, ArchiveEntry part) {
        if (options == null || options.fieldMode == null) {
            return;
        }
        TemplateNode root = part.root();
        if (!options.fieldMode) {
            root.setAttribute(fieldModeNode, "");
        } else {
            root.clearAttribute(fieldModeNode);
        }
    }

    private static void applyTagMap(DocumentOptions options, ArchiveEntry part) {
        if (options == null || options.keyValues.isEmpty()) {
            return;
        }
        TemplateNode root = part.root();
        TemplateNode mapNode = root.findChild(tagMapNode);
        if (mapNode == null) {
            mapNode = new TemplateNode(tagMapNode, root.prefix);
            root.addChild(mapNode);
        }
        ArrayList<TemplateNode> list = mapNode.getChildren();
        for (Map.Entry<String, String> entry : options.keyValues.entrySet()) {
            TemplateNode entryFound = Common.findFirst(list, e -> entry.getKey().equals(e.getAttributeValue(keyAttrNode)));
            if (entryFound != null) {
                entryFound.setText(entry.getValue());
            } else {
                TemplateNode en = new TemplateNode(entryNode, root.prefix);
                en.setAttribute(keyAttrNode, entry.getKey());
                en.setText(entry.getValue());
                mapNode.addChild(en);
            }
        }
    }

    private static void applyCharacterOptions(DocumentOptions options, ArchiveEntry part) {
        if (options == null) {
            return;
        }
        TemplateNode root = part.root();
        if (options.openChar != '.') {
            root.setAttribute(openTagNode, Character.toString(options.openChar));
        } else {
            root.clearAttribute(openTagNode);
        }
        if (options.closeChar != 0) {
            root.setAttribute(closeTagNode, Character.toString(options.closeChar));
        } else {
            root.clearAttribute(closeTagNode);
        }
        applyTagPattern(DocumentFactoryBuilder.TagPattern.BRACKETS, options, root, bracketNode);
        applyTagPattern(DocumentFactoryBuilder.TagPattern.BRACES, options, root, bracesNode);
        applyTagPattern(DocumentFactoryBuilder.TagPattern.CHEVRONS, options, root, chevronsNode);
    }

    private static void applyTagPattern(DocumentFactoryBuilder.TagPattern pattern, DocumentOptions options, TemplateNode root, AttributeName target) {
        String str = options.tagPatterns.get(pattern);
        if (str == null || str.equals(lookupString(24284, -32038))) {
            root.clearAttribute(target);
        } else {
            root.setAttribute(target, str);
        }
    }

    static String joinTrimmedLines(String text) {
        StringBuilder builder = new StringBuilder();
        for (String line : Utils.split(text, '\n')) {
            builder.append(line.trim());
        }
        return builder.toString();
    }

    // decodes an entry of the encoded string table and caches the result
    private static String lookupString(int index, int key) {
        int slot = (index ^ 0x5efa) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int seed;
            switch (chars[0] & 0xff) {
                case 0: seed = 196; break;
                case 1: seed = 128; break;
                case 2: seed = 247; break;
                case 3: seed = 173; break;
                case 4: seed = 212; break;
                case 5: seed = 234; break;
                case 6: seed = 60; break;
                case 7: seed = 201; break;
                case 8: seed = 108; break;
                case 9: seed = 236; break;
                case 10: seed = 21; break;
                case 11: seed = 250; break;
                case 12: seed = 45; break;
                case 13: seed = 32; break;
                case 14: seed = 81; break;
                case 15: seed = 40; break;
                case 16: seed = 78; break;
                case 17: seed = 192; break;
                case 18: seed = 55; break;
                case 19: seed = 37; break;
                case 20: seed = 74; break;
                case 21: seed = 221; break;
                case 22: seed = 200; break;
                case 23: seed = 191; break;
                case 24: seed = 18; break;
                case 25: seed = 102; break;
                case 26: seed = 106; break;
                case 27: seed = 7; break;
                case 28: seed = 213; break;
                case 29: seed = 197; break;
                case 30: seed = 51; break;
                case 31: seed = 233; break;
                case 32: seed = 68; break;
                case 33: seed = 186; break;
                case 34: seed = 110; break;
                case 35: seed = 6; break;
                case 36: seed = 171; break;
                case 37: seed = 137; break;
                case 38: seed = 72; break;
                case 39: seed = 182; break;
                case 40: seed = 36; break;
                case 41: seed = 170; break;
                case 42: seed = 239; break;
                case 43: seed = 116; break;
                case 44: seed = 203; break;
                case 45: seed = 199; break;
                case 46: seed = 107; break;
                case 47: seed = 20; break;
                case 48: seed = 132; break;
                case 49: seed = 155; break;
                case 50: seed = 249; break;
                case 51: seed = 144; break;
                case 52: seed = 154; break;
                case 53: seed = 98; break;
                case 54: seed = 24; break;
                case 55: seed = 217; break;
                case 56: seed = 112; break;
                case 57: seed = 152; break;
                case 58: seed = 195; break;
                case 59: seed = 76; break;
                case 60: seed = 43; break;
                case 61: seed = 87; break;
                case 62: seed = 66; break;
                case 63: seed = 214; break;
                case 64: seed = 255; break;
                case 65: seed = 176; break;
                case 66: seed = 166; break;
                case 67: seed = 54; break;
                case 68: seed = 30; break;
                case 69: seed = 169; break;
                case 70: seed = 131; break;
                case 71: seed = 5; break;
                case 72: seed = 120; break;
                case 73: seed = 153; break;
                case 74: seed = 46; break;
                case 75: seed = 248; break;
                case 76: seed = 71; break;
                case 77: seed = 22; break;
                case 78: seed = 31; break;
                case 79: seed = 149; break;
                case 80: seed = 206; break;
                case 81: seed = 9; break;
                case 82: seed = 215; break;
                case 83: seed = 143; break;
                case 84: seed = 159; break;
                case 85: seed = 114; break;
                case 86: seed = 14; break;
                case 87: seed = 224; break;
                case 88: seed = 218; break;
                case 89: seed = 190; break;
                case 90: seed = 115; break;
                case 91: seed = 251; break;
                case 92: seed = 151; break;
                case 93: seed = 174; break;
                case 94: seed = 79; break;
                case 95: seed = 208; break;
                case 96: seed = 243; break;
                case 97: seed = 83; break;
                case 98: seed = 227; break;
                case 99: seed = 63; break;
                case 100: seed = 47; break;
                case 101: seed = 39; break;
                case 102: seed = 172; break;
                case 103: seed = 82; break;
                case 104: seed = 13; break;
                case 105: seed = 10; break;
                case 106: seed = 49; break;
                case 107: seed = 133; break;
                case 108: seed = 33; break;
                case 109: seed = 160; break;
                case 110: seed = 129; break;
                case 111: seed = 96; break;
                case 112: seed = 16; break;
                case 113: seed = 156; break;
                case 114: seed = 229; break;
                case 115: seed = 25; break;
                case 116: seed = 157; break;
                case 117: seed = 162; break;
                case 118: seed = 145; break;
                case 119: seed = 93; break;
                case 120: seed = 42; break;
                case 121: seed = 164; break;
                case 122: seed = 125; break;
                case 123: seed = 231; break;
                case 124: seed = 1; break;
                case 125: seed = 91; break;
                case 126: seed = 38; break;
                case 127: seed = 97; break;
                case 128: seed = 222; break;
                case 129: seed = 57; break;
                case 130: seed = 253; break;
                case 131: seed = 124; break;
                case 132: seed = 123; break;
                case 133: seed = 148; break;
                case 134: seed = 52; break;
                case 135: seed = 175; break;
                case 136: seed = 11; break;
                case 137: seed = 94; break;
                case 138: seed = 59; break;
                case 139: seed = 15; break;
                case 140: seed = 44; break;
                case 141: seed = 88; break;
                case 142: seed = 12; break;
                case 143: seed = 207; break;
                case 144: seed = 84; break;
                case 145: seed = 241; break;
                case 146: seed = 95; break;
                case 147: seed = 216; break;
                case 148: seed = 211; break;
                case 149: seed = 193; break;
                case 150: seed = 121; break;
                case 151: seed = 188; break;
                case 152: seed = 198; break;
                case 153: seed = 34; break;
                case 154: seed = 228; break;
                case 155: seed = 61; break;
                case 156: seed = 150; break;
                case 157: seed = 178; break;
                case 158: seed = 75; break;
                case 159: seed = 103; break;
                case 160: seed = 205; break;
                case 161: seed = 69; break;
                case 162: seed = 35; break;
                case 163: seed = 238; break;
                case 164: seed = 135; break;
                case 165: seed = 127; break;
                case 166: seed = 202; break;
                case 167: seed = 232; break;
                case 168: seed = 89; break;
                case 169: seed = 252; break;
                case 170: seed = 119; break;
                case 171: seed = 2; break;
                case 172: seed = 194; break;
                case 173: seed = 29; break;
                case 174: seed = 185; break;
                case 175: seed = 70; break;
                case 176: seed = 179; break;
                case 177: seed = 101; break;
                case 178: seed = 140; break;
                case 179: seed = 138; break;
                case 180: seed = 65; break;
                case 181: seed = 85; break;
                case 182: seed = 53; break;
                case 183: seed = 23; break;
                case 184: seed = 0; break;
                case 185: seed = 104; break;
                case 186: seed = 27; break;
                case 187: seed = 90; break;
                case 188: seed = 184; break;
                case 189: seed = 26; break;
                case 190: seed = 109; break;
                case 191: seed = 147; break;
                case 192: seed = 223; break;
                case 193: seed = 161; break;
                case 194: seed = 225; break;
                case 195: seed = 50; break;
                case 196: seed = 181; break;
                case 197: seed = 118; break;
                case 198: seed = 92; break;
                case 199: seed = 73; break;
                case 200: seed = 187; break;
                case 201: seed = 235; break;
                case 202: seed = 165; break;
                case 203: seed = 105; break;
                case 204: seed = 209; break;
                case 205: seed = 237; break;
                case 206: seed = 64; break;
                case 207: seed = 210; break;
                case 208: seed = 245; break;
                case 209: seed = 220; break;
                case 210: seed = 146; break;
                case 211: seed = 230; break;
                case 212: seed = 246; break;
                case 213: seed = 19; break;
                case 214: seed = 113; break;
                case 215: seed = 58; break;
                case 216: seed = 226; break;
                case 217: seed = 80; break;
                case 218: seed = 126; break;
                case 219: seed = 99; break;
                case 220: seed = 183; break;
                case 221: seed = 122; break;
                case 222: seed = 254; break;
                case 223: seed = 134; break;
                case 224: seed = 141; break;
                case 225: seed = 242; break;
                case 226: seed = 100; break;
                case 227: seed = 142; break;
                case 228: seed = 204; break;
                case 229: seed = 28; break;
                case 230: seed = 240; break;
                case 231: seed = 177; break;
                case 232: seed = 117; break;
                case 233: seed = 189; break;
                case 234: seed = 17; break;
                case 235: seed = 77; break;
                case 236: seed = 3; break;
                case 237: seed = 158; break;
                case 238: seed = 41; break;
                case 239: seed = 219; break;
                case 240: seed = 8; break;
                case 241: seed = 67; break;
                case 242: seed = 167; break;
                case 243: seed = 136; break;
                case 244: seed = 180; break;
                case 245: seed = 130; break;
                case 246: seed = 244; break;
                case 247: seed = 48; break;
                case 248: seed = 62; break;
                case 249: seed = 163; break;
                case 250: seed = 111; break;
                case 251: seed = 86; break;
                case 252: seed = 56; break;
                case 253: seed = 168; break;
                case 254: seed = 139; break;
                default: seed = 4; break;
            }
            int lowMask = (key & 0xff) - seed;
            if (lowMask < 0) {
                lowMask += 256;
            }
            int highMask = ((key & 0xffff) >>> 8) - seed;
            if (highMask < 0) {
                highMask += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (i % 2 == 0) {
                    chars[i] = (char) (c ^ lowMask);
                    lowMask = ((lowMask >>> 3 | lowMask << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (c ^ highMask);
                    highMask = ((highMask >>> 3 | highMask << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException castAsNonCheckedIOException(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
