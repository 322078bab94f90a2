/*
 * Loads a zip template package into memory, lets callers query and edit its entries, relationship
 * parts and content-type mappings, and writes it back out as a zip, optionally signed. The
 * constructor reads each non-directory zip entry, parsing names with one of three suffixes as XML
 * and keeping the rest as raw bytes, and it requires the content-types entry to be present. Later
 * edits change the in-memory entries and that entry's root, while the entries list, an upper-cased
 * name set and a lazily built override list are kept alongside. New entries get unique names
 * through uniqueEntryName, which also registers their content type, and relationship ids come from
 * a per-part cache. writeArchive serializes whatever state exists when it is called, so it goes
 * last, and one scratch buffer is shared by writing, serialization and entry copies.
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

final class TemplatePackage {
	/**
	 * Raw-data placeholder for entries built in memory, such as new relationship parts or entries
	 * made from a stream, which have no original bytes.
	 */
	static private final byte[] EMPTY_DATA = new byte[0];
    public final DocumentFactory.CancellationToken cancellationToken;
    public final ProcessingOptions processingOptions;
    public final DocumentBuilderFactory documentBuilderFactory;
    public final TransformerFactory transformerFactory;
    public final XMLInputFactory inputFactory;
    public final XMLOutputFactory outputFactory;
    /**
     * One scratch buffer shared by writeArchive, serializeDocument and copyAs. Each user calls
     * reset first, so any two of these must not run interleaved or one overwrites the other's
     * bytes.
     */
    public final ReusableOutputStream buffer = new ReusableOutputStream();
    public final DocumentBuilder documentBuilder;
	/**
	 * Entries in load and insertion order, which is also the order writeArchive emits them.
	 * Nothing here rejects two entries with the same name, and the lookups return the first match.
	 */
	public final ArrayList<PackageEntry> entries = new ArrayList<PackageEntry>();
	/**
	 * Upper-cased names (Locale.ROOT) of the entries, used only by uniqueEntryName so that names
	 * differing only in case count as taken. addEntry and removeEntry keep it aligned with the
	 * entries list.
	 */
	private final HashSet<String> entryNames = new HashSet<String>();
	/**
	 * Per source part, the relationship ids already handed out or present in its relationship
	 * entry. A part's set is filled from XML on its first nextRelationId call and extended
	 * afterwards.
	 */
	private final HashMap<String, HashSet<String>> relationIds = new HashMap<String, HashSet<String>>();
	/**
	 * The content-types entry. Its root holds the default (by extension) and override (by part
	 * name) mappings that the add, remove and lookup methods read and edit.
	 */
	private final PackageEntry contentTypes;

	/**
	 * Scrambled string table filled once by the static block, with 98 slots, and indexed through
	 * lookupString.
	 */
	private static final String[] ENCODED_STRINGS;
	/**
	 * Cache of unscrambled strings, parallel to ENCODED_STRINGS and filled slot by slot on first
	 * lookup.
	 */
	private static final String[] DECODED_STRINGS;

	// the string table is stored in scrambled chunks; each chunk is unscrambled once at class load
	static {
		// Each chunk of the data string is XORed position by position with a repeating seven-value
		// key and stored as one table entry. The chunk length for the next entry is read from the
		// character right after the current chunk.
		String[] strings = new String[98];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// The first chunk length is 16. The position starts at -1 so that the increment at the top
		// of the loop lands on index 0.
		char chunkLength = '\u0010';
		int position = -1;
		boolean lastPart = false;
		while (true) {
			position++;
			// The chunk is taken from just after the length character. For the first chunk that
			// character is implicit: the position moves from -1 to 0.
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				// The key depends only on the index within the chunk, cycling every 7 characters.
				// For example, indexes 0 and 7 both use 78, and index 3 uses 29.
				switch (index % 7) {
					case 0:
						key = 78;
						break;
					case 1:
						key = 26;
						break;
					case 2:
						key = 108;
						break;
					case 3:
						key = 29;
						break;
					case 4:
						key = 74;
						break;
					case 5:
						key = 38;
						break;
					default:
						key = 77;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			// Interning lets constants built from the same table slot share a single String
			// instance.
			strings[count++] = new String(chars).intern();
			// Moves past the chunk. If data remains, the character there becomes the next chunk
			// length and the loop's increment skips over it.
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// The table comes from two data strings. After the first one runs out, a second pass
			// starts with a first chunk length of 8, and the end of that pass ends the loop.
			if (lastPart) {
				break;
			}
			lastPart = true;
			data = "";
			dataLength = "".length();
			chunkLength = '\b';
			position = -1;
		}
		ENCODED_STRINGS = strings;
		// Left empty here: lookupString fills each slot the first time it is asked for.
		DECODED_STRINGS = new String[98];
	}

	/**
	 * Qualified names, such as RELATIONSHIP here, carry a namespace. getOrCreateEntry uses
	 * RELATIONSHIP.namespace as the default namespace of new relationship roots.
	 */
	private static final XmlName RELATIONSHIP = XmlName.createQualified(lookupString(31304, 423), lookupString(31239, -10685));
	public static final XmlName RELATIONSHIP_TYPE = XmlName.create(lookupString(31247, 26731));
	public static final XmlName RELATIONSHIP_TARGET = XmlName.create(lookupString(31232, -32591));
	public static final XmlName RELATIONSHIP_ID = XmlName.create(lookupString(31255, 16647));
	public static final XmlName TARGET_MODE = XmlName.create(lookupString(31243, -6125));
	private static final XmlName DEFAULT_TYPE = XmlName.createQualified(lookupString(31268, 5755), lookupString(31313, 24486));
	private static final XmlName OVERRIDE_TYPE = XmlName.createQualified(lookupString(31311, -22510), lookupString(31261, -27410));
	private static final XmlName EXTENSION = XmlName.create(lookupString(31293, 3045));
	static final XmlName CONTENT_TYPE = XmlName.create(lookupString(31300, -17570));
	static final XmlName PART_NAME = XmlName.create(lookupString(31327, -30926));
	/**
	 * Parsed override nodes from the content-types root. getRelations builds the list on first
	 * use; addRelationRef and removeEntry then edit it together with the XML.
	 */
	private ArrayList<RelationRef> overrides;
    /**
     * Shared empty result of getRelationships for parts without a relationship entry. Callers must
     * not add to it, because every such call returns this same list.
     */
    private static final ArrayList<TemplateNode> NO_NODES = new ArrayList<TemplateNode>(0);
    private static final XmlName ELEMENT_PLACEHOLDER = XmlName.create(lookupString(31315, -2757));
    private static final XmlName PROVIDER_PLACEHOLDER = XmlName.create(lookupString(31306, 16413));
    private static final XmlName VISIBILITY_NODE = XmlName.create(lookupString(31302, 3283));
    private static final XmlName NAMED_ENTRIES = XmlName.create(lookupString(31288, -27711));
    private static final XmlName ENTRY_NAME = XmlName.create(lookupString(31253, -21776));
    private static final XmlName NAMED_ENTRY = XmlName.create(lookupString(31256, 24849));
    private static final XmlName STATE_NODE = XmlName.create(lookupString(31233, -25268));
    private static final XmlName STATE_ATTRIBUTE = XmlName.create(lookupString(31351, -30211));
    private static final XmlName FLAG_ATTRIBUTE = XmlName.create(lookupString(31296, 558));
    private static final XmlName PRIMARY_DELIMITER = XmlName.create(lookupString(31317, 13930));
    private static final XmlName SECONDARY_DELIMITER = XmlName.create(lookupString(31265, 27645));
    private static final XmlName BRACKETS_PATTERN = XmlName.create(lookupString(31305, 6021));
    private static final XmlName BRACES_PATTERN = XmlName.create(lookupString(31251, 9034));
    private static final XmlName CHEVRONS_PATTERN = XmlName.create(lookupString(31350, -3128));

    /**
     * XML bytes that createSignatureFinisher parses into a fresh DOM on every signing.
     */
    private static final byte[] SIGNATURE_OBJECT = lookupString(31299, 15456).getBytes(StandardCharsets.UTF_8);

    /**
     * Reads the zip stream to its end but does not close it, so closing stays with the caller. The
     * factories are kept so that later parsing, serialization and copies use the same
     * configuration.
     */
    public TemplatePackage(InputStream stream, DocumentFactory.CancellationToken token, ProcessingOptions options,
                           DocumentBuilderFactory dbf, TransformerFactory tf,
                           XMLInputFactory xif, XMLOutputFactory xof) {
        cancellationToken = token;
        processingOptions = options;
        documentBuilderFactory = dbf;
        transformerFactory = tf;
        inputFactory = xif;
        outputFactory = xof;

        try {
            // One DocumentBuilder per package, reused by createSignatureFinisher to parse
            // signature fragments.
            documentBuilder = dbf.newDocumentBuilder();

            ZipInputStream zip = new ZipInputStream(stream);

            // Directory entries are skipped, so they are neither kept nor written back.
            for(ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null; zipEntry = zip.getNextEntry()) {
                if(!zipEntry.isDirectory()) {
                    byte[] data = EmptyArrays.readBytes(zip, (int)zipEntry.getSize());
                    String lowerCase = zipEntry.getName().toLowerCase(Locale.ROOT);
                    // The suffix test runs on a lower-cased copy of the name, so it ignores case.
                    // The stored entry name keeps the original case, because ZipEntry.toString
                    // returns the name as is.
                    if(lowerCase.endsWith(lookupString(31284, 28529)) || lowerCase.endsWith(lookupString(31297, -1203)) || lowerCase.endsWith(lookupString(31240, 1956))) {
                        addEntry(PackageEntry.fromXml(new TemplateSource3(new ByteArrayInputStream(data), xif), zipEntry.toString(), data));
                    } else {
                        addEntry(PackageEntry.fromBytes(zipEntry.toString(), zipEntry.getMethod(), data));
                    }
                }
            }
            // Found by exact, case-sensitive name. The field is final, so it must be assigned
            // before the constructor ends.
            this.contentTypes = ElementUtil.find(entries, ek -> lookupString(31264, -2416).equals(ek.name));
            if(this.contentTypes == null) {
                // Thrown as a checked exception inside the try. The catch below passes it on
                // unwrapped through sneakyThrow.
                throw new FileNotFoundException(lookupString(31282, 18684));
            }
        } catch (Throwable err) {
            // Any failure, checked or not, leaves the constructor with its original type and
            // without wrapping. No package object is created in that case.
            throw sneakyThrow(err);
        }
    }

	/**
	 * The only way entries join the package. It also records the upper-cased name used for
	 * uniqueness checks, but it does not touch content types; uniqueEntryName does that
	 * separately.
	 */
	private PackageEntry addEntry(PackageEntry entry) {
		entries.add(entry);
		entryNames.add(entry.name.toUpperCase(Locale.ROOT));
		return entry;
	}

	/**
	 * Parses raw bytes with the package's XMLInputFactory. IOException becomes
	 * UncheckedIOException, XMLStreamException becomes RuntimeException, and runtime exceptions
	 * pass through unchanged.
	 */
	public final TemplateSource3 openXmlStream(byte[] binaryData) {
		try {
			return new TemplateSource3(new ByteArrayInputStream(binaryData), inputFactory);
		} catch (Exception err) {
			if(err instanceof IOException) {
				throw new UncheckedIOException((IOException) err);
			}
			if(err instanceof XMLStreamException) {
				throw new RuntimeException(err);
			}
			throw err;
		}
	}

	/**
	 * Returns the first entry, in list order, that matches the predicate.
	 */
	public final PackageEntry findEntry(Predicate<PackageEntry> predicate) {
		return ElementUtil.find(entries, predicate);
	}

	/**
	 * Matches names exactly and with case, unlike the case-insensitive entryNames set. When
	 * nothing matches, it either throws with the name appended to the message or returns null,
	 * depending on throwIfNotFound.
	 */
	public final PackageEntry findEntryByName(String entryName, boolean throwIfNotFound) {
		for(PackageEntry entry : entries) {
			if(entry.name.equals(entryName)) {
				return entry;
			}
		}
		if(throwIfNotFound) {
			throw new IllegalArgumentException(lookupString(31266, 13547) + entryName);
		} else {
			return null;
		}
	}

	/**
	 * Built once, from the override children present at the first call. Later XML edits show up
	 * here only through addRelationRef and removeEntry.
	 */
	private ArrayList<RelationRef> getRelations() {
		if(overrides == null) {
			overrides = new ArrayList<RelationRef>();
			for(TemplateNode node : contentTypes.getRoot().getChildren(OVERRIDE_TYPE)) {
				overrides.add(new RelationRef(node));
			}
		}
		return overrides;
	}

	/**
	 * Takes overrides whose content type is in the set, skips those with an empty part name, and
	 * returns matching entries in entries order, not override order. An empty set gives an empty
	 * list.
	 */
	public final ArrayList<PackageEntry> findEntriesNamed(Set<String> relationTypes) {
		HashSet<String> targetNames = new HashSet<String>();
		for(RelationRef rr : getRelations()) {
			if(relationTypes.contains(rr.contentType) && !rr.partName.isEmpty()) {
				targetNames.add(rr.getEntryName());
			}
		}
		return ElementUtil.filter(entries, ek -> targetNames.contains(ek.name));
	}

	/**
	 * Name filter only: entries whose name has one prefix, lacks a second prefix and ends with the
	 * XML suffix that addEntryFromStream also uses.
	 */
	public final ArrayList<PackageEntry> findSectionParts() {
		return ElementUtil.filter(entries, ek -> ek.name.startsWith(lookupString(31326, -11720))
				&& !ek.name.startsWith(lookupString(31254, -11595))
				&& ek.name.endsWith(lookupString(31289, -12485)));
	}

	/**
	 * Scans candidate parts in entry order. For each, it follows relationships of one type to a
	 * target resolved against the part name, and accepts the part when the target's root has a
	 * named attribute and the part itself is parsed. The first accepted part wins, returning its
	 * name and readPropertyPairs of its root; otherwise the result is a null name with the shared
	 * empty array.
	 */
	public final Map.Entry<String, Map.Entry<String, String>[]> findRootPart() {
		for(PackageEntry partEntry : entries) {
			if(partEntry.name.startsWith(lookupString(31308, 11822)) && !partEntry.name.startsWith(lookupString(31309, 25324)) && partEntry.name.endsWith(lookupString(31289, -12485))) {
				for(TemplateNode relationship : getRelationships(partEntry.name)) {
					// Constant-first equals, so a relationship without a type attribute just fails
					// the test.
					if(lookupString(31252, -30797).equals(relationship.getAttribute(RELATIONSHIP_TYPE))) {
						// The target is resolved relative to the part's own name. A missing target
						// (null) skips this relationship instead of throwing.
						PackageEntry part = findEntryByName(ElementUtil.resolvePath(partEntry.name, relationship.getAttribute(RELATIONSHIP_TARGET)), false);
						if(part != null) {
							XmlElement content = part.getXml().root;
							String attributeName = lookupString(31276, 4357);
							boolean hasAttribute = false;
							// The root's attributes are checked by name alone, and an element with
							// no attribute list counts as lacking the attribute.
							if(content.attributes != null) {
								for(Object item : content.attributes) {
									if(attributeName.equals(((XmlAttribute) item).name)) {
										hasAttribute = true;
										break;
									}
								}
							}
							if(hasAttribute && partEntry.isParsed()) {
								Map.Entry<String, String>[] properties = readPropertyPairs(partEntry.getXml().root);
								return new AbstractMap.SimpleEntry<>(partEntry.name, properties);
							}
						}
					}
				}
			}
		}
		// Callers tell "not found" by the null key. The value is still a non-null empty array.
		return new AbstractMap.SimpleEntry<String, Map.Entry<String, String>[]>(null, Constants.EMPTY_ENTRIES);
	}

	/**
	 * Single-type form of findEntriesNamed.
	 */
	public final ArrayList<PackageEntry> findEntriesFor(String relationType) {
		return findEntriesNamed(Collections.singleton(relationType));
	}

	/**
	 * Despite the parameter name, the lookup matches the override's part name exactly. It throws
	 * when no override matches.
	 */
	public final RelationRef getRelationById(String name) {
		RelationRef rr = ElementUtil.find(getRelations(), rre -> rre.partName.equals(name));
		if(rr == null) {
			throw new IllegalArgumentException(lookupString(31322, -7747) + name);
		}
		return rr;
	}

	/**
	 * Target choice: the override for contentType if there is one, else the override for
	 * fallbackContentType, and defaultName when neither exists or the chosen override has an empty
	 * part name. For example, with only a fallback override present, its entry name is used. The
	 * chosen name must exist exactly, or this throws.
	 */
	public final PackageEntry findEntryByRelation(String contentType, String fallbackContentType, String defaultName) {
		RelationRef rr = ElementUtil.find(getRelations(), rre -> rre.contentType.equals(contentType));
		String target = defaultName;
		if(rr != null) {
			target = rr.partName.isEmpty() ? defaultName : rr.getEntryName();
		} else {
			RelationRef fallback = ElementUtil.find(getRelations(), rre -> rre.contentType.equals(fallbackContentType));
			if(fallback != null) {
				target = fallback.partName.isEmpty() ? defaultName : fallback.getEntryName();
			}
		}
		String resolvedName = target;
		PackageEntry result = ElementUtil.find(entries, e -> e.name.equals(resolvedName));
		if(result == null) {
			throw new IllegalArgumentException(new StringBuilder(lookupString(31242, 3200)).append(resolvedName).append("").toString());
		}
		return result;
	}

	/**
	 * Returns the output unchanged when there are no entries. Otherwise it returns the
	 * ZipOutputStream after finish() but not closed, so the caller closes it, which also closes
	 * the underlying output.
	 */
	public final OutputStream writeArchive(OutputStream output, Map.Entry<X509Certificate, PrivateKey> signingCert) {
		try {
			if(entries.isEmpty()) {
				return output;
			}
			ZipOutputStream zos = new ZipOutputStream(output);
			// Created on every call but used only by the signature finisher after all entries are
			// written.
			Transformer transformer = transformerFactory.newTransformer();
			// Created before the entry loop because it adds content-type defaults and a
			// relationship to the root relationship entry. Those edits then go out with the
			// entries in this same pass.
			Finisher postProcessor = signingCert != null
					? createSignatureFinisher(this, zos, signingCert.getKey(), signingCert.getValue())
					: null;
			CRC32 crc = new CRC32();
			for(PackageEntry entry : entries) {
				ZipEntry ze = new ZipEntry(entry.name);
				ze.setMethod(entry.method);

				// Checked once per entry, so cancellation stops the write between entries, not in
				// the middle of one.
				cancellationToken.throwIfCancellationRequested();

				buffer.reset();

				// When signing, each entry is fully serialized into the buffer first, because the
				// finisher needs the exact bytes written for that entry.
				if(postProcessor != null) {
					entry.writeTo(buffer, buffer, outputFactory, cancellationToken);
					ze.setSize(buffer.size());
					// STORED entries need their size and CRC-32 set before putNextEntry, or
					// ZipOutputStream rejects them. DEFLATED entries get both filled in by the
					// stream.
					if(entry.method == ZipEntry.STORED) {
						crc.reset();
						crc.update(buffer.getBuffer(), 0, buffer.size());
						ze.setCrc(crc.getValue());
					}
					zos.putNextEntry(ze);
					zos.write(buffer.getBuffer(), 0, buffer.size());
					// Called after the entry's bytes are written but before closeEntry. The buffer
					// contents stay valid until the next reset at the top of the loop.
					postProcessor.addPart(entry, buffer.getBuffer(), buffer.size());
				} else {
					int contentSize = -1;
					// unchanged stored entries keep their original bytes, so size and checksum are known up front
					if(!entry.modified && entry.content == null && entry.replacement == null && entry.method == ZipEntry.STORED) {
						crc.reset();
						crc.update(entry.data);
						ze.setCrc(crc.getValue());
						ze.setSize(entry.data.length);
						contentSize = entry.data.length;
					}
					// A STORED entry whose bytes may differ from the loaded data is buffered so
					// that its size and CRC can be computed before the header is written.
					if(entry.method == ZipEntry.STORED && contentSize == -1) {
						entry.writeTo(buffer, buffer, outputFactory, cancellationToken);
						ze.setSize(buffer.size());
						crc.reset();
						crc.update(buffer.getBuffer(), 0, buffer.size());
						ze.setCrc(crc.getValue());
						zos.putNextEntry(ze);
						zos.write(buffer.getBuffer(), 0, buffer.size());
					} else {
						zos.putNextEntry(ze);
						entry.writeTo(zos, buffer, outputFactory, cancellationToken);
					}
				}

				zos.closeEntry();
			}
			// Runs after every regular entry is closed, so anything the finisher writes comes
			// after them in the archive.
			if(postProcessor != null) {
				postProcessor.finish(transformer, buffer);
			}
			// finish() writes the zip central directory without closing the target stream.
			zos.finish();
			return zos;
		} catch (Throwable err) {
			throw sneakyThrow(err);
		}
	}

	/**
	 * Despite its name, this adds a default content-type mapping for a file extension. If a
	 * default for the extension already exists, ignoring case, nothing changes and the old mime
	 * type is kept. A new node goes after the last existing default, or first in the root when
	 * there are none, so defaults stay together.
	 */
	public final void addRelationship(String extension, String mime) {
		TemplateNode types = contentTypes.getRoot();
		ArrayList<TemplateNode> existing = types.getChildren(DEFAULT_TYPE);
		if(!ElementUtil.any(existing, e -> extension.equalsIgnoreCase(e.getAttribute(EXTENSION)))) {
			TemplateNode newNode = new TemplateNode(DEFAULT_TYPE, types.namespace);
			newNode.setAttribute(EXTENSION, extension);
			newNode.setAttribute(CONTENT_TYPE, mime);
			// Inserting next to the last default keeps the new node ahead of any overrides that
			// follow the defaults.
			if(!existing.isEmpty()) {
				existing.get(existing.size() - 1).insertAfter(newNode);
			} else {
				types.insertFirst(newNode);
			}
		}
	}

	/**
	 * Appends an override node mapping the part name to a mime type and records it in the override
	 * list.
	 */
	private void addRelationRef(String targetName, String mime) {
		TemplateNode relRef = new TemplateNode(OVERRIDE_TYPE, contentTypes.getNamespace());
		relRef.setAttribute(CONTENT_TYPE, mime);
		relRef.setAttribute(PART_NAME, targetName);
		contentTypes.getRoot().appendChild(relRef);
		getRelations().add(new RelationRef(relRef));
	}

	/**
	 * Finds the relationship entry that belongs to a part, by exact name through relsPathFor, or
	 * returns null.
	 */
	public final PackageEntry findEntryForPart(String partName) {
		final String relPath = relsPathFor(partName);
		return ElementUtil.find(entries, e -> e.name.equals(relPath));
	}

	/**
	 * Returns the part's relationship entry, creating an empty one if needed. A new one is added
	 * straight through addEntry, so it gets no content-type override and keeps its exact
	 * relsPathFor name.
	 */
	public final PackageEntry getOrCreateEntry(String partName) {
		PackageEntry relEntry = findEntryForPart(partName);
		if(relEntry == null) {
			String relPath = relsPathFor(partName);
			XmlElement docEl = new XmlElement(lookupString(31274, -1159));
			relEntry = addEntry(PackageEntry.fromXml(new TemplateSource3(docEl), relPath, EMPTY_DATA));
			// Sets the relationship namespace as the root's default namespace, so unprefixed
			// relationship nodes appended later belong to it.
			relEntry.getRoot().addNamespace("", RELATIONSHIP.namespace);
		}
		return relEntry;
	}

	/**
	 * Links part to targetEntry with a fresh id and returns that id. The target is written as the
	 * entry's full name, not resolved relative to the part.
	 */
	public final String addPartNamed(String part, String relationType, PackageEntry targetEntry) {
		String rId = nextRelationId(part);
		createRelationNode(part, relationType, new StringBuilder("").append(targetEntry.name).toString(), rId);
		return rId;
	}

	/**
	 * The candidate number starts at the known id count plus one and goes up until the formatted
	 * id is unused. For example, with ids prefix1 and prefix3 known, it tries prefix3, which is
	 * taken, then returns prefix4 and records it. Recording means the next call cannot get the
	 * same id even before a node exists.
	 */
	public final String nextRelationId(String part) {
		HashSet<String> ids = relationIds.get(part);
		if(ids == null) {
			ids = new HashSet<String>();
			for(TemplateNode relationship : getRelationships(part)) {
				ids.add(relationship.getAttribute(RELATIONSHIP_ID));
			}
			relationIds.put(part, ids);
		}
		// The loop ends only by returning, and the set is finite, so a free id is always reached.
		int id = 1;
		do {
			String newRId = new StringBuilder(lookupString(31279, -32435)).append(ids.size() + id).toString();
			id++;
			if(!ids.contains(newRId)) {
				ids.add(newRId);
				return newRId;
			}
		} while(true);
	}

	/**
	 * Appends a relationship node with the given id, type and target, creating the part's
	 * relationship entry if needed.
	 */
	public final TemplateNode createRelationNode(String part, String relationType, String targetPath, String rId) {
		HashSet<String> ids = relationIds.get(part);
		// The id is added only when the part's set already exists. Otherwise nextRelationId later
		// builds the set from the XML, which by then holds this node.
		if(ids != null) {
			ids.add(rId);
		}
		PackageEntry templateEntry = getOrCreateEntry(part);
		TemplateNode relationships = templateEntry.getRoot();
		TemplateNode newNode = new TemplateNode(RELATIONSHIP, templateEntry.getNamespace());
		relationships.appendChild(newNode);
		newNode.setAttribute(RELATIONSHIP_ID, rId);
		newNode.setAttribute(RELATIONSHIP_TYPE, relationType);
		newNode.setAttribute(RELATIONSHIP_TARGET, targetPath);
		return newNode;
	}

	/**
	 * Child elements of the part's relationship root, or the shared empty list when the part has
	 * none.
	 */
	public final ArrayList<TemplateNode> getRelationships(String part) {
		PackageEntry templateEntry = findEntryForPart(part);
		return templateEntry == null ? NO_NODES : templateEntry.getRoot().getChildElements();
	}

	/**
	 * Silently does nothing when the relationship entry or the id is missing.
	 */
	public final void setRelationTarget(PackageEntry templateEntry, String rId, String targetFileName) {
		String relPath = relsPathFor(templateEntry.name);
		PackageEntry relEntry = ElementUtil.find(entries, e -> e.name.equals(relPath));
		if(relEntry != null) {
			TemplateNode relationShip = relEntry.getRoot().findChild(e -> rId.equals(e.getAttribute(RELATIONSHIP_ID)));
			if(relationShip != null) {
				relationShip.setAttribute(RELATIONSHIP_TARGET, targetFileName);
			}
		}
	}

	/**
	 * Returns null either when the part has no relationship entry or when no relationship has that
	 * id.
	 */
	public final TemplateNode findRelationship(PackageEntry templateEntry, String rId) {
		String relPath = relsPathFor(templateEntry.name);
		PackageEntry relEntry = ElementUtil.find(entries, e -> e.name.equals(relPath));
		return relEntry == null ? null : relEntry.getRoot().findChild(e -> rId.equals(e.getAttribute(RELATIONSHIP_ID)));
	}

	/**
	 * Removes the node with that id, if present. The id is not taken out of relationIds, so
	 * nextRelationId will not hand it out again.
	 */
	public final void removeRelationship(PackageEntry templateEntry, String rId) {
		String relPath = relsPathFor(templateEntry.name);
		PackageEntry relEntry = ElementUtil.find(entries, e -> e.name.equals(relPath));
		if(relEntry != null) {
			TemplateNode relationShip = relEntry.getRoot().findChild(e -> rId.equals(e.getAttribute(RELATIONSHIP_ID)));
			if(relationShip != null) {
				relationShip.remove();
			}
		}
	}

	/**
	 * Removes the entry, its override, and, if present, its relationship entry and that entry's
	 * override. The override for the entry itself is required, but the check runs only after the
	 * entry has left entries and entryNames, so those two stay changed when this throws.
	 */
	public final void removeEntry(PackageEntry templateEntry) {
		entries.remove(templateEntry);
		entryNames.remove(templateEntry.name.toUpperCase(Locale.ROOT));
		final String targetName = new StringBuilder("").append(templateEntry.name).toString();
		TemplateNode relRef = contentTypes.getRoot().findChild(e -> targetName.equals(e.getAttribute(PART_NAME)));
		// Part names in overrides are compared with the entry name exactly.
		if(relRef == null) {
			throw new IllegalArgumentException(new StringBuilder(lookupString(31234, -29372)).append(templateEntry.name).toString());
		}
		getRelations().removeIf(ref -> ref.node == relRef);
		relRef.remove();
		// Looked up after the main entry is gone; this is safe because the search is by the
		// derived relationship name.
		PackageEntry relsEntry = findEntryForPart(templateEntry.name);
		if(relsEntry != null) {
			entries.remove(relsEntry);
			entryNames.remove(relsEntry.name.toUpperCase(Locale.ROOT));
			final String relsName = new StringBuilder("").append(relsEntry.name).toString();
			TemplateNode relsNode = contentTypes.getRoot().findChild(e -> relsName.equals(e.getAttribute(PART_NAME)));
			if(relsNode != null) {
				getRelations().removeIf(ref -> ref.node == relsNode);
				relsNode.remove();
			}
		}
	}

	/**
	 * Adds a copy under a new unique name (registering its content type) instead of moving the
	 * entry; the original and its relationship entry stay in the package. A relationship entry, if
	 * any, is copied to the new name's relationship path without a content-type override.
	 */
	public final PackageEntry renameEntry(String newNamePrefix, String newName, String contentType, PackageEntry templateEntry) {
		// The source entry's suffix is kept, so a copy of name.ext still ends in the same suffix.
		String actualName = uniqueEntryName(newNamePrefix + "" + newName, contentType, templateEntry.suffix);
		String relPath = relsPathFor(templateEntry.name);
		PackageEntry relEntry = ElementUtil.find(this.entries, e -> e.name.equals(relPath));
		if(relEntry != null) {
			String newRelPath = relsPathFor(actualName);
			addEntry(relEntry.copyAs(newRelPath, this.buffer, this.inputFactory, this.outputFactory, this.cancellationToken));
		}
		return addEntry(templateEntry.copyAs(actualName, buffer, inputFactory, outputFactory, cancellationToken));
	}

	/**
	 * Names the entry prefix + number + the XML suffix, and registers the content type through
	 * uniqueEntryName.
	 */
	public final PackageEntry addEntryFromStream(String namePrefix, String contentType, TemplateSource3 xml) {
		String newName = uniqueEntryName(namePrefix, contentType, lookupString(31289, -12485));
		return addEntry(PackageEntry.fromXml(xml, newName, EMPTY_DATA));
	}

	/**
	 * The extension is appended verbatim as the name suffix, and the compression method is stored
	 * on the entry for writeArchive.
	 */
	public final PackageEntry addEntryWithData(String namePrefix, int compression, String contentType, byte[] data, String extension) {
		final String newName = uniqueEntryName(namePrefix, contentType, extension);
		return addEntry(PackageEntry.fromBytes(newName, compression, data));
	}

	/**
	 * Works out a display size from the SVG root's width and height, falling back to its viewBox,
	 * then stores the serialized SVG as a new DEFLATED entry and registers its extension default.
	 * When width exceeds 630 it is scaled to 630 with the aspect kept. The size is returned
	 * converted at 9525 units per pixel.
	 */
	public final PlacedImage addSvgImage(String namePrefix, Document document) {
		String width = document.getDocumentElement().getAttribute(lookupString(31244, -20690)).toLowerCase(Locale.ROOT);
		String height = document.getDocumentElement().getAttribute(lookupString(31238, 18748)).toLowerCase(Locale.ROOT);
		Attr viewBox = document.getDocumentElement().getAttributeNode(lookupString(31323, 2759));
		float imageWidth = -1;
		float imageHeight = -1;
		boolean pixelToEmu = false;
		// Both attributes must be non-empty for either one to be read. If only one is given, both
		// come from the viewBox.
		if(!width.isEmpty() && !height.isEmpty()) {
			pixelToEmu = width.endsWith(lookupString(31320, 23083));
			// Both checks strip exactly two trailing characters. The width and height each accept
			// two unit suffixes, and they share only one of them. A value that does not parse,
			// such as a negative or unitless remainder, leaves -1 ("unknown").
			if(width.endsWith(lookupString(31280, 14930)) || width.endsWith(lookupString(31267, 10828))) {
				width = width.substring(0, width.length() - 2);
			}
			if(height.endsWith(lookupString(31280, 14930)) || height.endsWith(lookupString(31271, 670))) {
				height = height.substring(0, height.length() - 2);
			}
			try {
				imageWidth = Float.parseFloat(width);
			} catch (NumberFormatException ignore) {
			}
			try {
				imageHeight = Float.parseFloat(height);
			} catch (NumberFormatException ignore) {
			}
		}
		// The viewBox fills only the dimensions still unknown, and only when it splits on single
		// spaces into exactly four parts; parts 3 and 4 are width and height. Any such viewBox
		// turns on the pixel handling.
		if(viewBox != null && (imageWidth < 0 || imageHeight < 0)) {
			String[] s = EmptyArrays.split(viewBox.getValue(), ' ');
			if(s.length == 4) {
				pixelToEmu = true;
				if(imageWidth < 0) {
					try {
						imageWidth = Float.parseFloat(s[2]);
					} catch (NumberFormatException ignore) {
					}
				}
				if(imageHeight < 0) {
					try {
						imageHeight = Float.parseFloat(s[3]);
					} catch (NumberFormatException ignore) {
					}
				}
			}
		}
		// Example: width 1260 and height 400 give ratio 2, so 630 by 200, which becomes 6000750 by
		// 1905000 after conversion.
		if(pixelToEmu && imageWidth > 630 && imageHeight > 0) {
			float ratio = imageWidth / 630f;
			imageWidth = 630f;
			imageHeight = imageHeight / ratio;
		}
		// If either dimension is still unknown, both are replaced with 200 by 150, which converts
		// to 1905000 by 1428750.
		if(imageWidth < 0 || imageHeight < 0) {
			imageWidth = 200;
			imageHeight = 150;
		}
		// Registered before the entry is added. addRelationship does nothing if the extension is
		// already mapped.
		addRelationship(lookupString(31318, 17388), lookupString(31292, 24416));
		PackageEntry move2Entry = addEntry(PackageEntry.fromBytes(uniqueEntryName(namePrefix, lookupString(31292, 24416), lookupString(31325, 13969)), ZipEntry.DEFLATED, serializeDocument(document)));
		// pixels at 96 per inch converted to 914400 units per inch
		return new PlacedImage(move2Entry, (long)(imageWidth * 914400.0F / 96.0F), (long)(imageHeight * 914400.0F / 96.0F));
	}

	/**
	 * Writes the DOM through a fresh Transformer with one output property set. It reuses the
	 * shared buffer, so it must not run while writeArchive is writing entries. Transformer errors
	 * become IllegalArgumentException.
	 */
	private byte[] serializeDocument(Document document) {
		cancellationToken.throwIfCancellationRequested();
		buffer.reset();
		try {
			Transformer serializer = transformerFactory.newTransformer();
			serializer.setOutputProperty(lookupString(31275, 26815), lookupString(31285, 23772));
			serializer.transform(new DOMSource(document), new StreamResult(buffer));
		} catch (TransformerException e) {
			throw new IllegalArgumentException(lookupString(31258, 9600), e);
		}
		return buffer.toByteArray();
	}

	/**
	 * The counter starts at the number of entries that already share the prefix and suffix.
	 * Example: with p1.s and p3.s present, it tries p3.s, which is taken, then settles on p4.s.
	 * Checks use upper-cased names, so P4.S would count as taken too. The chosen name is
	 * registered as an override with contentType before it is returned.
	 */
	private String uniqueEntryName(String namePrefix, String contentType, String nameSuffix) {
		int id = 0;
		for(PackageEntry e : entries) {
			if(e.name.startsWith(namePrefix) && e.name.endsWith(nameSuffix)) {
				id++;
			}
		}
		String actualName;
		do {
			id++;
			actualName = namePrefix + id + nameSuffix;
		} while(entryNames.contains(actualName.toUpperCase(Locale.ROOT)));
		// Registers the name at once, even before the caller adds the entry, so the override
		// exists whether or not an entry with this name is ever added.
		addRelationRef("".concat(String.valueOf(actualName)), contentType);
		return actualName;
	}

	/**
	 * lastIndexOf(47) finds the last '/'. A fixed segment goes between the directory and the file
	 * name, and a fixed suffix goes at the end. With no '/', the index is 0, so the whole name is
	 * treated as the file name.
	 */
	public static String relsPathFor(String fileName) {
		int i = fileName.lastIndexOf(47) + 1;
		return fileName.substring(0, i) + lookupString(31316, -579) + fileName.substring(i) + lookupString(31270, 17508);
	}

	/**
	 * Returns the link attribute of the first descendant named r, in the order getDescendants
	 * gives. It returns null when there is no such descendant or it lacks the attribute.
	 */
	private static Attribute findLinkAttribute(TemplateNode drawing, XmlName r) {
		ArrayList<TemplateNode> list = drawing.getDescendants(r);
		return list.isEmpty() ? null : list.get(0).getAttributeNode(ElementUtil.LINK_ATTRIBUTE);
	}

	/**
	 * Raster-only path: a drawing that already has an SVG link is rejected, and one without an
	 * image link is an error whose message includes the drawing.
	 */
	public final void writeImage(String baseName, String partName, TemplateNode drawing, ImageInfo imageInfo) {
		if(findLinkAttribute(drawing, ElementUtil.SVG_ELEMENT) != null) {
			throw new IllegalArgumentException(lookupString(31246, -4111));
		}
		Attribute imageLink = findLinkAttribute(drawing, ElementUtil.IMAGE_ELEMENT);
		if(imageLink == null) {
			throw new IllegalArgumentException(lookupString(31295, -6885) + drawing);
		}
		writeImageRel(baseName, partName, imageInfo, imageLink);
	}

	/**
	 * Adds the SVG as its own DEFLATED entry and points the drawing's SVG link at a new
	 * relationship from partName. If the drawing also has an image link, the raster from imageInfo
	 * is added the same way; a null result leaves that link unchanged.
	 */
	public final void writeSvgImage(String baseName, String partName, TemplateNode drawing, Document svgDocument, Function<Document, ImageInfo> imageInfo) {
		Attribute svgLink = findLinkAttribute(drawing, ElementUtil.SVG_ELEMENT);
		if(svgLink == null) {
			throw new IllegalArgumentException(lookupString(31287, -12066));
		}
		Attribute imageLink = findLinkAttribute(drawing, ElementUtil.IMAGE_ELEMENT);
		PackageEntry svgEntry = addEntryWithData(baseName + lookupString(31263, 23263), ZipEntry.DEFLATED, lookupString(31324, -22795), serializeDocument(svgDocument), lookupString(31291, -28829));
		svgLink.setValue(addPartNamed(partName, lookupString(31272, 10511), svgEntry));
		// The raster callback runs only when the drawing has an image link to fill.
		if(imageLink != null) {
			ImageInfo raster = imageInfo.apply(svgDocument);
			if(raster != null) {
				writeImageRel(baseName, partName, raster, imageLink);
			}
		}
	}

	/**
	 * Image bytes are stored uncompressed. The content type is a fixed prefix plus the extension,
	 * and the extension also serves as the name suffix. The returned relationship id becomes the
	 * link value.
	 */
	private void writeImageRel(String baseName, String partName, ImageInfo imageInfo, Attribute imageLink) {
		PackageEntry imageEntry = addEntryWithData(baseName + lookupString(31250, -21793), ZipEntry.STORED, new StringBuilder(lookupString(31301, -12932)).append(imageInfo.extension).toString(), imageInfo.content, new StringBuilder("").append(imageInfo.extension).toString());
		imageLink.setValue(addPartNamed(partName, lookupString(31298, -9243), imageEntry));
	}

	/**
	 * Depth-first walk of the parts reachable from one relationship. Each relationship seen,
	 * including external ones, goes into allRels with its base entry. Each reachable part goes
	 * into parts once, in discovery order.
	 */
	private static void collectReferencedParts(PackageEntry baseEntry, TemplatePackage templatePackage, TemplateNode rel, LinkedHashSet<PackageEntry> parts, ArrayList<Tuple2<PackageEntry, TemplateNode>> allRels) {
		allRels.add(new Tuple2<PackageEntry, TemplateNode>(baseEntry, rel));
		// Relationships with this target mode are recorded but never resolved into parts.
		if(lookupString(31307, 18191).equals(rel.getAttribute(TARGET_MODE))) {
			return;
		}
		// The base directory is the base entry's name minus its file name and the separator before
		// it, so targets resolve relative to the folder holding the relationship entry.
		String targetPath = ElementUtil.resolvePath(baseEntry.name.substring(0, baseEntry.name.length() - baseEntry.fileName.length() - 1), rel.getAttribute(RELATIONSHIP_TARGET));
		if(targetPath.startsWith("")) {
			targetPath = targetPath.substring(1);
		}
		PackageEntry targetEntry = templatePackage.findEntryByName(targetPath, false);
		// parts.add returns false for a part already seen, which stops the recursion on cycles and
		// shared targets. Only a part's first visit walks its own relationships.
		if(targetEntry != null && parts.add(targetEntry)) {
			PackageEntry relsEntry = templatePackage.findEntryForPart(targetEntry.name);
			if(relsEntry != null) {
				for(TemplateNode childRel : templatePackage.getRelationships(targetEntry.name)) {
					collectReferencedParts(relsEntry, templatePackage, childRel, parts, allRels);
				}
			}
		}
	}

	/**
	 * Prepares signing before any entry is written. It registers two extension defaults, collects
	 * the parts and relationships reachable from the root relationship entry (which must exist)
	 * through relationships of one type, builds a timestamp with the local UTC offset, and parses
	 * the signature fragments. It then appends a relationship carrying the writer's id to the root
	 * relationship entry, so that relationship is written with the package.
	 */
	private static Finisher createSignatureFinisher(TemplatePackage templatePackage, ZipOutputStream zos, X509Certificate certificate, PrivateKey privateKey) {
		try {
			templatePackage.addRelationship(lookupString(31312, 28467), lookupString(31237, -29108));
			templatePackage.addRelationship(lookupString(31321, -32006), lookupString(31290, -1930));
			PackageEntry rootDocEntry = templatePackage.findEntryByName(lookupString(31278, 10899), true);
			LinkedHashSet<PackageEntry> referencedParts = new LinkedHashSet<PackageEntry>();
			ArrayList<Tuple2<PackageEntry, TemplateNode>> allRels = new ArrayList<Tuple2<PackageEntry, TemplateNode>>();
			// Only relationships of one type are followed from the root. Others are neither
			// recorded nor signed.
			for(TemplateNode rel : rootDocEntry.getRoot().getChildren(RELATIONSHIP)) {
				if(lookupString(31262, -13808).equals(rel.getAttribute(RELATIONSHIP_TYPE))) {
					collectReferencedParts(rootDocEntry, templatePackage, rel, referencedParts, allRels);
				}
			}

			Date now = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			// Offset in minutes, including daylight saving. For example, UTC+5:30 gives (19800000
			// + 0) / 60000 = 330, then 5 hours and 30 minutes below.
			int tzMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
			String tzSign = tzMinutes > 0 ? "" : "";
			int tzHours = Math.abs(tzMinutes) / 60;
			int tzMins = Math.abs(tzMinutes) - tzHours * 60;
			String date = new SimpleDateFormat(lookupString(31260, 17972)).format(now);
			// The formatted date is cut one character after its last '.'. For example, a time
			// ending "12.345" keeps "12.3" before the offset is appended.
			int p = date.lastIndexOf('.');
			String s = new StringBuilder().append(date.substring(0, p + 2)).append(tzSign).append(tzHours < 10 ? "" : "").append(tzHours).append("").append(tzMins < 10 ? "" : "").append(tzMins).toString();
			Document keyInfoDocument = templatePackage.documentBuilder.parse(new ByteArrayInputStream(new StringBuilder(lookupString(31236, -8428)).append(s).append(lookupString(31235, -19187)).toString().getBytes(StandardCharsets.UTF_8)));

			// Parsed fresh each call, so each signing gets its own DOM element.
			Element odsElement = templatePackage.documentBuilder.parse(new ByteArrayInputStream(SIGNATURE_OBJECT)).getDocumentElement();

			// Extension keys are taken whole. Override part names lose their first character
			// (prefixLength 1) so they match entry names.
			HashMap<String, String> extensions = readMapping(templatePackage.contentTypes, DEFAULT_TYPE, EXTENSION, 0);
			HashMap<String, String> overrides = readMapping(templatePackage.contentTypes, OVERRIDE_TYPE, PART_NAME, 1);

			DigitalSignatureWriter dsw = new DigitalSignatureWriter(zos, referencedParts, allRels, certificate, privateKey, keyInfoDocument, odsElement, s, extensions, overrides);

			// Appended after the reachable parts were collected, so this new relationship is not
			// among those walked.
			TemplateNode relationRef = new TemplateNode(RELATIONSHIP, "");
			relationRef.setAttribute(RELATIONSHIP_TYPE, lookupString(31259, -22767));
			relationRef.setAttribute(RELATIONSHIP_TARGET, lookupString(31281, -31896));
			relationRef.setAttribute(RELATIONSHIP_ID, dsw.relationshipId);
			rootDocEntry.getRoot().appendChild(relationRef);

			return dsw;
		} catch (Throwable err) {
			throw sneakyThrow(err);
		}
	}

	/**
	 * Maps each child's key attribute, minus its first prefixLength characters, to its content
	 * type. If two children give the same key, the later one wins. For example, with prefixLength
	 * 1, a key "/a/b" becomes "a/b".
	 */
	private static HashMap<String, String> readMapping(PackageEntry entry, XmlName elementName, XmlName keyAttribute, int prefixLength) {
		HashMap<String, String> result = new HashMap<String, String>();
		for(TemplateNode e : entry.getRoot().getChildren(elementName)) {
			result.put(e.getAttribute(keyAttribute).substring(prefixLength), e.getAttribute(CONTENT_TYPE));
		}
		return result;
	}

	/**
	 * keepData first reads the whole input into memory so the bytes can be kept in the result. The
	 * package is then parsed from that copy. createProvider matters only with keepData; otherwise
	 * there is no wrapper. verifyTemplate requires a named entry, which must exist or this throws,
	 * and rejects the template if its root has a relationship of a given type.
	 */
	public static ParsedTemplate open(InputStream xmlOrZipStream, boolean keepData, boolean createProvider, boolean verifyTemplate,
									DocumentFactory.CancellationToken token, ProcessingOptions options, DocumentBuilderFactory dbf,
									TransformerFactory transformerFactory, XMLInputFactory xif, XMLOutputFactory xof) {
		byte[] zipData = null;
		ElementProvider wrapper = null;
		TemplatePackage templatePackage;
		// Without keepData, the package reads the caller's stream directly and zipData stays null.
		if(keepData) {
			wrapper = createProvider ? new ElementProvider() : null;
			zipData = EmptyArrays.readAll(xmlOrZipStream);
			templatePackage = new TemplatePackage(new ByteArrayInputStream(zipData), token, options, dbf, transformerFactory, xif, xof);
		} else {
			templatePackage = new TemplatePackage(xmlOrZipStream, token, options, dbf, transformerFactory, xif, xof);
		}
		if(verifyTemplate) {
			if(templatePackage.findEntryByName(lookupString(31314, 3411), true).getRoot().findChild(def -> lookupString(31283, -4557).equals(def.getAttribute(RELATIONSHIP_TYPE))) != null) {
				throw new UnsupportedOperationException(lookupString(31245, 27640));
			}
		}
		return new ParsedTemplate(templatePackage, zipData, wrapper);
	}

	/**
	 * Reads the first child of root named like NAMED_ENTRIES, and from it each named entry's name
	 * attribute and text. Pairs with an empty or missing text, or an empty name, are dropped. With
	 * no container or no usable pairs, it returns the shared empty array.
	 */
	public static Map.Entry<String, String>[] readPropertyPairs(XmlElement root) {
		String properties = NAMED_ENTRIES.name;
		XmlElement properties2 = null;
		if(root.children != null) {
			for(int i = 0; i < root.children.size(); i++) {
				ContentItem item = root.children.get(i);
				if(item instanceof XmlElement) {
					XmlElement e = (XmlElement)item;
					if(properties.equals(e.name)) {
						properties2 = e;
						break;
					}
				}
			}
		}
		if(properties2 == null) {
			return Constants.EMPTY_ENTRIES;
		} else {
			ArrayList<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>();
			// Only the name field is compared, both here and when finding the container above.
			for(XmlElement element : properties2.getElements(NAMED_ENTRY.name)) {
				String value = element.getText();
				String name = element.getAttribute(ENTRY_NAME.name);
				if(value != null && value.length() > 0 && name.length() > 0) {
					list.add(new AbstractMap.SimpleEntry<String, String>(name, value));
				}
			}
			// Returning the shared constant for an empty result means callers get the same empty
			// array every time.
			return list.isEmpty() ? Constants.EMPTY_ENTRIES : list.toArray(Constants.EMPTY_ENTRIES);
		}
	}

	/**
	 * Builds a function that turns one element into a written archive. When processing is active,
	 * options and package bytes are given, and an element flag is set, each call re-parses
	 * templatePackageBytes into a new package, places the element and provider output, applies the
	 * options and writes that package. Otherwise it reports through relocatedFileHandler, edits
	 * this package's target document and writes this package itself, so those edits stay on this
	 * instance between calls.
	 */
	public final Function<Element, OutputStream> createElementWriter(final ElementProvider elementProvider, final TemplateOptions templateOptions, final byte[] templatePackageBytes, final String sourcePartName, final String targetDocumentName, final Map.Entry<X509Certificate, PrivateKey> signingCertificate, final Supplier<OutputStream> outputProvider, final Consumer<String> relocatedFileHandler) {
        return element -> {
            // All five conditions must hold for the re-parse path. Failing any one, even with a
            // non-null element, leads to the path that ignores the element.
            if(processingOptions != null && processingOptions.isActive() && templateOptions != null && templatePackageBytes != null
					&& (templateOptions.processElement || templateOptions.processProvidedElement)) {
				TemplatePackage templatePackage;
				try {
					// A new package per call, so edits never carry over between calls or into this
					// instance.
					templatePackage = new TemplatePackage(new ByteArrayInputStream(templatePackageBytes), cancellationToken, processingOptions, documentBuilderFactory, transformerFactory, inputFactory, outputFactory);
				} catch (RuntimeException err) {
					throw err;
				} catch (Exception err) {
					throw err instanceof IOException ? new UncheckedIOException((IOException) err) : new RuntimeException(err);
				}

				String realSourceDocumentName;
				// With no target name, a new document entry is created and linked from
				// sourcePartName. It gets a second entry, made from XML that contains a random
				// upper-cased UUID, attached under a fixed relationship id. The new entry then
				// becomes the target.
				if(targetDocumentName == null) {
					TemplateSource3 xml1 = new TemplateSource3(new XmlElement(lookupString(31248, -27229)));
					PackageEntry createdEntry = templatePackage.addEntryFromStream(lookupString(31257, 8699), lookupString(31319, -11410), xml1);

					TemplateSource3 xml2;
					try {
						// Checked parse failures are wrapped the same way as in openXmlStream.
						xml2 = new TemplateSource3(new ByteArrayInputStream(new StringBuilder(lookupString(31294, -30679)).append(UUID.randomUUID().toString().toUpperCase()).append(lookupString(31249, -27992)).toString().getBytes(StandardCharsets.UTF_8)), inputFactory);
					} catch (Exception err) {
						if(err instanceof IOException) {
							throw new UncheckedIOException((IOException) err);
						}
						if(err instanceof XMLStreamException) {
							throw new RuntimeException(err);
						}
						throw err;
					}
					PackageEntry linkedEntry = templatePackage.addEntryFromStream(lookupString(31303, -8216), lookupString(31241, -27677), xml2);

					// A fixed id is used because createdEntry is brand new and has no other
					// relationships.
					templatePackage.createRelationNode(createdEntry.name, lookupString(31277, 16060), new StringBuilder("").append(linkedEntry.name).toString(), lookupString(31269, -24625));
					templatePackage.addPartNamed(sourcePartName, lookupString(31286, 9406), createdEntry);

					realSourceDocumentName = createdEntry.name;
				} else {
					realSourceDocumentName = targetDocumentName;
				}

				PackageEntry templateEntry = templatePackage.findEntryByName(realSourceDocumentName, true);
				TemplateNode templateRoot = templateEntry.getRoot();
				TemplateNode virtualProperty = templateRoot.getChild(ELEMENT_PLACEHOLDER);
				TemplateNode virtualElementProperty = templateRoot.getChild(PROVIDER_PLACEHOLDER);

				// With an element, the visibility and state defaults are null, so they change only
				// if options set them. Without an element, the placeholder is removed and both
				// default to false.
				if(element != null) {
					if(virtualProperty != null) {
						virtualProperty.replaceWith(element);
					} else {
						templateRoot.appendChild(templateRoot.importElement(element));
					}
					applyVisibilityFlag(templateOptions, templateEntry, null);
					applyStateFlag(templateOptions, templateEntry, null);
				} else {
					if(virtualProperty != null) {
						virtualProperty.remove();
					}
					applyVisibilityFlag(templateOptions, templateEntry, false);
					applyStateFlag(templateOptions, templateEntry, false);
				}
				// The provider's element fills its placeholder, or is appended when there is none.
				// A null result just removes the placeholder. If the provider is not used, its
				// placeholder is removed too, so no placeholder is left in the output.
				if(templateOptions.processProvidedElement && elementProvider != null) {
					DocumentBuilder documentBuilder;
					try {
						documentBuilder = templatePackage.documentBuilderFactory.newDocumentBuilder();
					} catch (ParserConfigurationException e) {
						throw new RuntimeException(e);
					}
					Element templateElement = elementProvider.createElement(documentBuilder, templatePackage.transformerFactory);
					if(templateElement == null) {
						if(virtualElementProperty != null) {
							virtualElementProperty.remove();
						}
					} else if(virtualElementProperty != null) {
						virtualElementProperty.replaceWith(templateElement);
					} else {
						templateRoot.appendChild(templateRoot.importElement(templateElement));
					}
				} else if(virtualElementProperty != null) {
					virtualElementProperty.remove();
				}
				applyFlagNode(templateOptions, templateEntry);
				setNamedEntries(templateOptions, templateEntry);
				setDelimiters(templateOptions, templateEntry);
				try {
					return templatePackage.writeArchive(outputProvider.get(), signingCertificate);
				} catch (RuntimeException err) {
					throw err;
				} catch (Exception err) {
					throw err instanceof IOException ? new UncheckedIOException((IOException) err) : new RuntimeException(err);
				}
			}

			// Reached whenever the re-parse path does not apply.
			if(processingOptions != null) {
				processingOptions.reportTo(relocatedFileHandler);
			} else {
				relocatedFileHandler.accept(lookupString(31310, 18032));
			}

			// Unlike the re-parse path, this branch does not apply named entries. Helpers given
			// null options return without changes.
			if(targetDocumentName != null) {
				PackageEntry templateEntry = findEntryByName(targetDocumentName, true);
				TemplateNode virtualProperty = templateEntry.getRoot().getChild(ELEMENT_PLACEHOLDER);
				if(virtualProperty != null) {
					virtualProperty.remove();
				}
				applyVisibilityFlag(templateOptions, templateEntry, false);
				applyStateFlag(templateOptions, templateEntry, false);
				applyFlagNode(templateOptions, templateEntry);
				setDelimiters(templateOptions, templateEntry);
			}

			// Writes this package, including any edits made just above and by earlier calls.
			try {
				return writeArchive(outputProvider.get(), signingCertificate);
			} catch (RuntimeException err) {
				throw err;
			} catch (Exception err) {
				throw err instanceof IOException ? new UncheckedIOException((IOException) err) : new RuntimeException(err);
			}
        };
    }

	/**
	 * Three states: the option value wins, then the default, and null from both leaves the node
	 * alone. true adds the marker node only when missing, so repeated calls do not duplicate it;
	 * false removes it.
	 */
	private static void applyVisibilityFlag(TemplateOptions templateOptions, PackageEntry templateEntry, Boolean defaultValue) {
		if(templateOptions == null) {
			return;
		}
		Boolean elementState = templateOptions.visible != null ? templateOptions.visible : defaultValue;
		if(elementState == null) {
			return;
		}
		TemplateNode templateRoot = templateEntry.getRoot();
		TemplateNode iatFlag = templateRoot.getChild(VISIBILITY_NODE);
		// Unboxing is safe here because the null case has already returned.
		if(elementState && iatFlag == null) {
			templateRoot.appendChild(new TemplateNode(VISIBILITY_NODE, templateRoot.namespace));
		} else if(!elementState && iatFlag != null) {
			iatFlag.remove();
		}
	}

	/**
	 * Same three-state choice as applyVisibilityFlag. true sets the state attribute, and the
	 * optional stateNode value then adds or removes the child node (null leaves it). false removes
	 * both the attribute and the node whatever stateNode says.
	 */
	private static void applyStateFlag(TemplateOptions templateOptions, PackageEntry templateEntry, Boolean defaultValue) {
		if(templateOptions == null) {
			return;
		}
		Boolean state = templateOptions.state != null ? templateOptions.state : defaultValue;
		if(state == null) {
			return;
		}
		TemplateNode templateRoot = templateEntry.getRoot();
		TemplateNode existing = templateRoot.getChild(STATE_NODE);
		if(state) {
			templateRoot.setAttribute(STATE_ATTRIBUTE, "");
			if(existing == null && Boolean.TRUE.equals(templateOptions.stateNode)) {
				templateRoot.appendChild(new TemplateNode(STATE_NODE, templateRoot.namespace));
			} else if(existing != null && Boolean.FALSE.equals(templateOptions.stateNode)) {
				existing.remove();
			}
		} else {
			Attribute stateValue = templateRoot.getAttributeNode(STATE_ATTRIBUTE);
			if(stateValue != null) {
				templateRoot.removeAttribute(stateValue.name);
			}
			if(existing != null) {
				existing.remove();
			}
		}
	}

	/**
	 * Inverted mapping: flag false sets the attribute and flag true removes it. A null flag or
	 * null options change nothing.
	 */
	private static void applyFlagNode(TemplateOptions templateOptions, PackageEntry templateEntry) {
		if(templateOptions == null || templateOptions.flag == null) {
			return;
		}
		TemplateNode templateRoot = templateEntry.getRoot();
		if(!templateOptions.flag) {
			templateRoot.setAttribute(FLAG_ATTRIBUTE, "");
		} else {
			templateRoot.removeAttribute(FLAG_ATTRIBUTE);
		}
	}

	/**
	 * Updates entries with matching names in place and appends the rest. Entries not named in the
	 * options stay, and an empty option map does nothing. The container is created only when there
	 * is something to write. namedEntries must not be null.
	 */
	private static void setNamedEntries(TemplateOptions templateOptions, PackageEntry templateEntry) {
		if(templateOptions == null || templateOptions.namedEntries.isEmpty()) {
			return;
		}
		TemplateNode templateRoot = templateEntry.getRoot();
		TemplateNode coreProperties = templateRoot.getChild(NAMED_ENTRIES);
		if(coreProperties == null) {
			coreProperties = new TemplateNode(NAMED_ENTRIES, templateRoot.namespace);
			templateRoot.appendChild(coreProperties);
		}
		// Snapshot taken before appending; map keys are distinct, so no key needs a node added in
		// this same loop.
		ArrayList<TemplateNode> existingEntries = coreProperties.getChildElements();
		for(Map.Entry<String, String> nvs : templateOptions.namedEntries.entrySet()) {
			TemplateNode existing = ElementUtil.find(existingEntries, e -> nvs.getKey().equals(e.getAttribute(ENTRY_NAME)));
			if(existing != null) {
				existing.setText(nvs.getValue());
			} else {
				TemplateNode entryNode = new TemplateNode(NAMED_ENTRY, templateRoot.namespace);
				entryNode.setAttribute(ENTRY_NAME, nvs.getKey());
				entryNode.setText(nvs.getValue());
				coreProperties.appendChild(entryNode);
			}
		}
	}

	/**
	 * Rewrites each delimiter and pattern attribute every time: a value different from its default
	 * is set, and the default removes it. This keeps the root in step with the options, not with
	 * the template's earlier values.
	 */
	private static void setDelimiters(TemplateOptions templateOptions, PackageEntry templateEntry) {
		if(templateOptions == null) {
			return;
		}
		TemplateNode templateRoot = templateEntry.getRoot();
		// '.' is the primary default, so it is never written out.
		if(templateOptions.primaryDelimiter != '.') {
			templateRoot.setAttribute(PRIMARY_DELIMITER, Character.toString(templateOptions.primaryDelimiter));
		} else {
			templateRoot.removeAttribute(PRIMARY_DELIMITER);
		}
		// (char)0 means no secondary delimiter.
		if(templateOptions.secondaryDelimiter != (char)0) {
			templateRoot.setAttribute(SECONDARY_DELIMITER, Character.toString(templateOptions.secondaryDelimiter));
		} else {
			templateRoot.removeAttribute(SECONDARY_DELIMITER);
		}
		setTagPattern(DocumentFactoryBuilder.TagPattern.BRACKETS, templateOptions, templateRoot, BRACKETS_PATTERN);
		setTagPattern(DocumentFactoryBuilder.TagPattern.BRACES, templateOptions, templateRoot, BRACES_PATTERN);
		setTagPattern(DocumentFactoryBuilder.TagPattern.CHEVRONS, templateOptions, templateRoot, CHEVRONS_PATTERN);
	}

	/**
	 * An absent pattern, or one equal to a fixed default string, removes the attribute. Any other
	 * value is written.
	 */
	private static void setTagPattern(DocumentFactoryBuilder.TagPattern tagPattern, TemplateOptions templateOptions, TemplateNode templateRoot, XmlName tagAttribute) {
		String pattern = templateOptions.tagPatterns.get(tagPattern);
		if(pattern != null && !pattern.equals(lookupString(31273, -15616))) {
			templateRoot.setAttribute(tagAttribute, pattern);
		} else {
			templateRoot.removeAttribute(tagAttribute);
		}
	}

	// joins the lines of the text, each with surrounding whitespace removed
	static String joinTrimmedLines(String s) {
		// No separator is added, so " a \n b " becomes "ab". trim also drops a trailing '\r', so
		// CRLF text joins the same way.
		StringBuilder builder = new StringBuilder();
		for(String line : EmptyArrays.split(s, '\n')) {
			builder.append(line.trim());
		}
		return builder.toString();
	}

	// unscrambles a table string on first use and caches it
	private static String lookupString(int id, int key) {
        // The id selects a table slot by XOR with 0x7a16. For example, 31304 is 0x7A48, and 0x7A48
        // ^ 0x7A16 = 0x5E, which is slot 94.
        int index = (id ^ 0x7a16) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            int seed;
            // The low byte of the entry's first scrambled character picks one of 256 seeds. The
            // first character is read before any unscrambling.
            switch (chars[0] & 0xff) {
                case 0:
                    seed = 61;
                    break;
                case 1:
                    seed = 190;
                    break;
                case 2:
                    seed = 181;
                    break;
                case 3:
                    seed = 188;
                    break;
                case 4:
                    seed = 17;
                    break;
                case 5:
                    seed = 152;
                    break;
                case 6:
                    seed = 119;
                    break;
                case 7:
                    seed = 222;
                    break;
                case 8:
                    seed = 92;
                    break;
                case 9:
                    seed = 198;
                    break;
                case 10:
                    seed = 176;
                    break;
                case 11:
                    seed = 126;
                    break;
                case 12:
                    seed = 227;
                    break;
                case 13:
                    seed = 118;
                    break;
                case 14:
                    seed = 166;
                    break;
                case 15:
                    seed = 157;
                    break;
                case 16:
                    seed = 4;
                    break;
                case 17:
                    seed = 77;
                    break;
                case 18:
                    seed = 134;
                    break;
                case 19:
                    seed = 114;
                    break;
                case 20:
                    seed = 63;
                    break;
                case 21:
                    seed = 255;
                    break;
                case 22:
                    seed = 211;
                    break;
                case 23:
                    seed = 249;
                    break;
                case 24:
                    seed = 219;
                    break;
                case 25:
                    seed = 105;
                    break;
                case 26:
                    seed = 251;
                    break;
                case 27:
                    seed = 244;
                    break;
                case 28:
                    seed = 220;
                    break;
                case 29:
                    seed = 82;
                    break;
                case 30:
                    seed = 253;
                    break;
                case 31:
                    seed = 221;
                    break;
                case 32:
                    seed = 180;
                    break;
                case 33:
                    seed = 224;
                    break;
                case 34:
                    seed = 234;
                    break;
                case 35:
                    seed = 245;
                    break;
                case 36:
                    seed = 232;
                    break;
                case 37:
                    seed = 19;
                    break;
                case 38:
                    seed = 246;
                    break;
                case 39:
                    seed = 50;
                    break;
                case 40:
                    seed = 254;
                    break;
                case 41:
                    seed = 184;
                    break;
                case 42:
                    seed = 13;
                    break;
                case 43:
                    seed = 189;
                    break;
                case 44:
                    seed = 110;
                    break;
                case 45:
                    seed = 229;
                    break;
                case 46:
                    seed = 123;
                    break;
                case 47:
                    seed = 16;
                    break;
                case 48:
                    seed = 91;
                    break;
                case 49:
                    seed = 7;
                    break;
                case 50:
                    seed = 18;
                    break;
                case 51:
                    seed = 158;
                    break;
                case 52:
                    seed = 34;
                    break;
                case 53:
                    seed = 137;
                    break;
                case 54:
                    seed = 6;
                    break;
                case 55:
                    seed = 148;
                    break;
                case 56:
                    seed = 10;
                    break;
                case 57:
                    seed = 9;
                    break;
                case 58:
                    seed = 236;
                    break;
                case 59:
                    seed = 179;
                    break;
                case 60:
                    seed = 51;
                    break;
                case 61:
                    seed = 56;
                    break;
                case 62:
                    seed = 237;
                    break;
                case 63:
                    seed = 3;
                    break;
                case 64:
                    seed = 125;
                    break;
                case 65:
                    seed = 90;
                    break;
                case 66:
                    seed = 121;
                    break;
                case 67:
                    seed = 156;
                    break;
                case 68:
                    seed = 225;
                    break;
                case 69:
                    seed = 145;
                    break;
                case 70:
                    seed = 226;
                    break;
                case 71:
                    seed = 191;
                    break;
                case 72:
                    seed = 71;
                    break;
                case 73:
                    seed = 218;
                    break;
                case 74:
                    seed = 195;
                    break;
                case 75:
                    seed = 25;
                    break;
                case 76:
                    seed = 124;
                    break;
                case 77:
                    seed = 41;
                    break;
                case 78:
                    seed = 130;
                    break;
                case 79:
                    seed = 104;
                    break;
                case 80:
                    seed = 100;
                    break;
                case 81:
                    seed = 168;
                    break;
                case 82:
                    seed = 68;
                    break;
                case 83:
                    seed = 58;
                    break;
                case 84:
                    seed = 42;
                    break;
                case 85:
                    seed = 238;
                    break;
                case 86:
                    seed = 128;
                    break;
                case 87:
                    seed = 38;
                    break;
                case 88:
                    seed = 95;
                    break;
                case 89:
                    seed = 138;
                    break;
                case 90:
                    seed = 202;
                    break;
                case 91:
                    seed = 147;
                    break;
                case 92:
                    seed = 241;
                    break;
                case 93:
                    seed = 37;
                    break;
                case 94:
                    seed = 199;
                    break;
                case 95:
                    seed = 131;
                    break;
                case 96:
                    seed = 21;
                    break;
                case 97:
                    seed = 24;
                    break;
                case 98:
                    seed = 1;
                    break;
                case 99:
                    seed = 8;
                    break;
                case 100:
                    seed = 39;
                    break;
                case 101:
                    seed = 30;
                    break;
                case 102:
                    seed = 252;
                    break;
                case 103:
                    seed = 112;
                    break;
                case 104:
                    seed = 247;
                    break;
                case 105:
                    seed = 102;
                    break;
                case 106:
                    seed = 186;
                    break;
                case 107:
                    seed = 164;
                    break;
                case 108:
                    seed = 33;
                    break;
                case 109:
                    seed = 5;
                    break;
                case 110:
                    seed = 117;
                    break;
                case 111:
                    seed = 98;
                    break;
                case 112:
                    seed = 142;
                    break;
                case 113:
                    seed = 52;
                    break;
                case 114:
                    seed = 99;
                    break;
                case 115:
                    seed = 27;
                    break;
                case 116:
                    seed = 151;
                    break;
                case 117:
                    seed = 44;
                    break;
                case 118:
                    seed = 93;
                    break;
                case 119:
                    seed = 206;
                    break;
                case 120:
                    seed = 242;
                    break;
                case 121:
                    seed = 103;
                    break;
                case 122:
                    seed = 187;
                    break;
                case 123:
                    seed = 60;
                    break;
                case 124:
                    seed = 45;
                    break;
                case 125:
                    seed = 87;
                    break;
                case 126:
                    seed = 167;
                    break;
                case 127:
                    seed = 55;
                    break;
                case 128:
                    seed = 171;
                    break;
                case 129:
                    seed = 120;
                    break;
                case 130:
                    seed = 174;
                    break;
                case 131:
                    seed = 228;
                    break;
                case 132:
                    seed = 62;
                    break;
                case 133:
                    seed = 239;
                    break;
                case 134:
                    seed = 165;
                    break;
                case 135:
                    seed = 101;
                    break;
                case 136:
                    seed = 213;
                    break;
                case 137:
                    seed = 162;
                    break;
                case 138:
                    seed = 84;
                    break;
                case 139:
                    seed = 79;
                    break;
                case 140:
                    seed = 43;
                    break;
                case 141:
                    seed = 54;
                    break;
                case 142:
                    seed = 153;
                    break;
                case 143:
                    seed = 172;
                    break;
                case 144:
                    seed = 132;
                    break;
                case 145:
                    seed = 86;
                    break;
                case 146:
                    seed = 31;
                    break;
                case 147:
                    seed = 193;
                    break;
                case 148:
                    seed = 65;
                    break;
                case 149:
                    seed = 70;
                    break;
                case 150:
                    seed = 40;
                    break;
                case 151:
                    seed = 243;
                    break;
                case 152:
                    seed = 194;
                    break;
                case 153:
                    seed = 23;
                    break;
                case 154:
                    seed = 203;
                    break;
                case 155:
                    seed = 201;
                    break;
                case 156:
                    seed = 178;
                    break;
                case 157:
                    seed = 59;
                    break;
                case 158:
                    seed = 205;
                    break;
                case 159:
                    seed = 140;
                    break;
                case 160:
                    seed = 80;
                    break;
                case 161:
                    seed = 135;
                    break;
                case 162:
                    seed = 233;
                    break;
                case 163:
                    seed = 14;
                    break;
                case 164:
                    seed = 160;
                    break;
                case 165:
                    seed = 250;
                    break;
                case 166:
                    seed = 64;
                    break;
                case 167:
                    seed = 197;
                    break;
                case 168:
                    seed = 115;
                    break;
                case 169:
                    seed = 163;
                    break;
                case 170:
                    seed = 15;
                    break;
                case 171:
                    seed = 81;
                    break;
                case 172:
                    seed = 209;
                    break;
                case 173:
                    seed = 170;
                    break;
                case 174:
                    seed = 47;
                    break;
                case 175:
                    seed = 223;
                    break;
                case 176:
                    seed = 35;
                    break;
                case 177:
                    seed = 116;
                    break;
                case 178:
                    seed = 88;
                    break;
                case 179:
                    seed = 215;
                    break;
                case 180:
                    seed = 161;
                    break;
                case 181:
                    seed = 0;
                    break;
                case 182:
                    seed = 113;
                    break;
                case 183:
                    seed = 136;
                    break;
                case 184:
                    seed = 83;
                    break;
                case 185:
                    seed = 96;
                    break;
                case 186:
                    seed = 48;
                    break;
                case 187:
                    seed = 32;
                    break;
                case 188:
                    seed = 204;
                    break;
                case 189:
                    seed = 149;
                    break;
                case 190:
                    seed = 129;
                    break;
                case 191:
                    seed = 214;
                    break;
                case 192:
                    seed = 111;
                    break;
                case 193:
                    seed = 139;
                    break;
                case 194:
                    seed = 133;
                    break;
                case 195:
                    seed = 108;
                    break;
                case 196:
                    seed = 66;
                    break;
                case 197:
                    seed = 11;
                    break;
                case 198:
                    seed = 109;
                    break;
                case 199:
                    seed = 72;
                    break;
                case 200:
                    seed = 146;
                    break;
                case 201:
                    seed = 212;
                    break;
                case 202:
                    seed = 28;
                    break;
                case 203:
                    seed = 192;
                    break;
                case 204:
                    seed = 29;
                    break;
                case 205:
                    seed = 208;
                    break;
                case 206:
                    seed = 216;
                    break;
                case 207:
                    seed = 106;
                    break;
                case 208:
                    seed = 200;
                    break;
                case 209:
                    seed = 183;
                    break;
                case 210:
                    seed = 141;
                    break;
                case 211:
                    seed = 154;
                    break;
                case 212:
                    seed = 177;
                    break;
                case 213:
                    seed = 20;
                    break;
                case 214:
                    seed = 150;
                    break;
                case 215:
                    seed = 122;
                    break;
                case 216:
                    seed = 175;
                    break;
                case 217:
                    seed = 169;
                    break;
                case 218:
                    seed = 155;
                    break;
                case 219:
                    seed = 2;
                    break;
                case 220:
                    seed = 185;
                    break;
                case 221:
                    seed = 53;
                    break;
                case 222:
                    seed = 235;
                    break;
                case 223:
                    seed = 207;
                    break;
                case 224:
                    seed = 143;
                    break;
                case 225:
                    seed = 230;
                    break;
                case 226:
                    seed = 26;
                    break;
                case 227:
                    seed = 107;
                    break;
                case 228:
                    seed = 196;
                    break;
                case 229:
                    seed = 75;
                    break;
                case 230:
                    seed = 240;
                    break;
                case 231:
                    seed = 173;
                    break;
                case 232:
                    seed = 46;
                    break;
                case 233:
                    seed = 57;
                    break;
                case 234:
                    seed = 210;
                    break;
                case 235:
                    seed = 97;
                    break;
                case 236:
                    seed = 89;
                    break;
                case 237:
                    seed = 67;
                    break;
                case 238:
                    seed = 182;
                    break;
                case 239:
                    seed = 159;
                    break;
                case 240:
                    seed = 69;
                    break;
                case 241:
                    seed = 73;
                    break;
                case 242:
                    seed = 217;
                    break;
                case 243:
                    seed = 231;
                    break;
                case 244:
                    seed = 78;
                    break;
                case 245:
                    seed = 127;
                    break;
                case 246:
                    seed = 22;
                    break;
                case 247:
                    seed = 85;
                    break;
                case 248:
                    seed = 74;
                    break;
                case 249:
                    seed = 76;
                    break;
                case 250:
                    seed = 248;
                    break;
                case 251:
                    seed = 144;
                    break;
                case 252:
                    seed = 49;
                    break;
                case 253:
                    seed = 12;
                    break;
                case 254:
                    seed = 94;
                    break;
                default:
                    seed = 36;
                    break;
            }
            // The low and high bytes of the 16-bit key, each minus the seed modulo 256, give the
            // starting keys for even and odd positions. For example, key -10685 masks to 0xD643,
            // so 0x43 and 0xD6 each have the seed subtracted.
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions each keep their own running key, so each half depends only on
            // the characters before it in the same half.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // After each character, its key is rotated right by 3 within 8 bits and XORed
                    // with the unscrambled character. Every later character therefore depends on
                    // all earlier ones at the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Cached after the first lookup, so later calls for the same slot return the same
            // interned instance without unscrambling again.
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }

    /**
     * At call sites T is inferred as RuntimeException, which lets checked exceptions be thrown
     * without being declared or wrapped. The method never returns; its return type only lets
     * callers write "throw sneakyThrow(err)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
