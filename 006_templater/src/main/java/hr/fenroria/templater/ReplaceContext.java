/*
 * The deck behind SlideTemplater and PlaceholderReplacer. At construction it reads the slides in
 * the order of the presentation's slide list, finds each slide's notes page, keeps the hyperlink
 * relationships whose targets hold tags, and notes the highest table row or column id. It copies
 * slides with their notes pages, hyperlinks and bound charts, and removes them again, keeping the
 * slide list, the relationships and the package parts in step. Tables whose cells were changed are
 * kept in rootNodes for the merge pass run before the package is written.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

final class ReplaceContext {

	/**
	 * One part made by expandEntries: a copied slide, or the copied notes page of one.
	 */
	static final class Slot {
		public final DocumentEntry entry;
		public final ShapeContext.PartKind kind;

		Slot(DocumentEntry entry, ShapeContext.PartKind kind) {
			this.entry = entry;
			this.kind = kind;
		}
	}

	private static final String pml = "http://schemas.openxmlformats.org/presentationml/2006/main";
	private static final String dml = "http://schemas.openxmlformats.org/drawingml/2006/main";
	private static final String slideType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";
	private static final String notesType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/notesSlide";
	private static final String hyperlinkType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
	private static final InternedKey slideList = InternedKey.of("sldIdLst", pml);
	private static final InternedKey idAttr = InternedKey.of("id");

	public final OpcPackage opcPackage;
	/**
	 * The presentation part: its slide list orders the slides, and editor settings are linked from
	 * it.
	 */
	public final DocumentEntry presentationPart;
	/**
	 * Path of the templater-settings custom XML part, or null when the deck has none.
	 */
	public final String customXmlPartName;
	/**
	 * Tag name aliases read from the settings part, and parsed tags by text, for the tag parser.
	 */
	public final Map.Entry<String, String>[] replacements;
	public final HashMap<String, ParsedTag[]> cache = new HashMap<>();
	public final Map<String, EncoderOptions> valueMap;
	private final Function<Document, ImageInfo> loader;
	/**
	 * Binds charts to their embedded workbooks; flushAll writes them back.
	 */
	public final ChartPartRegistry chartBinder;
	/**
	 * Slides in slide list order.
	 */
	public final ArrayList<DocumentEntry> entries = new ArrayList<>();
	private final HashMap<DocumentEntry, XmlElement> slideIds = new HashMap<>();
	private final HashMap<DocumentEntry, DocumentEntry> notes = new HashMap<>();
	/**
	 * Position of every slide and notes page in deck order, each notes page right after its slide.
	 */
	public final HashMap<DocumentEntry, Integer> entryIndex = new HashMap<>();
	/**
	 * Per part, the hyperlink relationships whose target holds a tag, by relationship id.
	 */
	public final HashMap<DocumentEntry, HashMap<String, XmlElement>> targetsByEntry = new HashMap<>();
	public boolean hyperlinksEnabled;
	public final StringBuilder uriBuffer = new StringBuilder();
	/**
	 * Tables whose cells were changed.
	 */
	public final LinkedHashSet<XmlElement> rootNodes = new LinkedHashSet<>();
	/**
	 * The highest table row or column id given out so far; 0 when the slides have none.
	 */
	public long cellLimit;
	private int maxSlideId;

	public ReplaceContext(OpcPackage pkg, Invoker[] filters, Pattern pattern, int limit, int depth,
			Function<Document, ImageInfo> loader, Map<String, EncoderOptions> map) {
		this.opcPackage = pkg;
		this.loader = loader;
		this.valueMap = map;
		this.chartBinder = new ChartPartRegistry("ppt", pkg, filters, pattern, limit, depth, loader, map);
		Map.Entry<String, Map.Entry<String, String>[]> settings = pkg.getCustomXmlItem();
		this.customXmlPartName = settings.getKey();
		this.replacements = settings.getValue();
		this.presentationPart = pkg.getMainDocument("application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml",
				"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", "ppt/presentation.xml");
		XmlElement list = presentationPart.getTree().getChild(slideList);
		if (list != null) {
			for (XmlElement slideId : list.getChildren()) {
				maxSlideId = Math.max(maxSlideId, XmlUtils.parseDecimal(slideId.getAttributeValue(idAttr)));
				DocumentEntry slide = related(presentationPart, opcPackage.findRelationship(presentationPart, slideId.getAttributeValue(XmlUtils.relationshipId)));
				if (slide == null) {
					continue;
				}
				entries.add(slide);
				slideIds.put(slide, slideId);
				loadHyperlinks(slide);
				for (XmlElement rel : opcPackage.getRelationships(slide.path)) {
					DocumentEntry page;
					if (notesType.equals(rel.getAttributeValue(OpcPackage.typeAttribute)) && (page = related(slide, rel)) != null) {
						notes.put(slide, page);
						loadHyperlinks(page);
					}
				}
				slide.getTree().forEachDescendant(node -> {
					if (OoxmlTags.rowIdExt.equals(node.name) || OoxmlTags.colIdExt.equals(node.name)) {
						try {
							cellLimit = Math.max(cellLimit, Long.parseLong(node.getAttributeValue(OoxmlTags.valAttr)));
						} catch (NumberFormatException ignored) {
						}
					}
				});
			}
		}
		reindex();
	}

	private DocumentEntry related(DocumentEntry part, XmlElement rel) {
		return rel == null ? null : opcPackage.getPart(XmlUtils.resolveRelativePath(part.path, rel.getAttributeValue(OpcPackage.targetAttribute)), false);
	}

	private void reindex() {
		entryIndex.clear();
		for (DocumentEntry slide : entries) {
			entryIndex.put(slide, entryIndex.size());
			DocumentEntry page = notes.get(slide);
			if (page != null) {
				entryIndex.put(page, entryIndex.size());
			}
		}
	}

	private void loadHyperlinks(DocumentEntry part) {
		HashMap<String, XmlElement> targets = new HashMap<>();
		for (XmlElement rel : opcPackage.getRelationships(part.path)) {
			if (hyperlinkType.equals(rel.getAttributeValue(OpcPackage.typeAttribute))
					&& ParsedTag.hasEncodedTag(rel.getAttributeValue(OpcPackage.targetAttribute))) {
				targets.put(rel.getAttributeValue(OpcPackage.idAttribute), rel);
			}
		}
		if (!targets.isEmpty()) {
			targetsByEntry.put(part, targets);
			hyperlinksEnabled = true;
		}
	}

	public DocumentEntry notesFor(DocumentEntry slide) {
		return notes.get(slide);
	}

	/**
	 * The target of a tagged hyperlink relationship of the part, or null.
	 */
	public String resolveHyperlink(String id, DocumentEntry part) {
		HashMap<String, XmlElement> targets = targetsByEntry.get(part);
		XmlElement rel = targets == null ? null : targets.get(id);
		return rel == null ? null : rel.getAttributeValue(OpcPackage.targetAttribute);
	}

	/**
	 * Gives the tagged hyperlinks in copied elements relationships of their own, so each copy's
	 * link target is filled on its own. Uses of one id within a call share one new relationship.
	 */
	public void copyHyperlinks(DocumentEntry part, ArrayList<XmlElement> clones) {
		HashMap<String, XmlElement> targets = targetsByEntry.get(part);
		if (targets == null) {
			return;
		}
		HashMap<String, String> renamed = new HashMap<>();
		for (XmlElement link : XmlUtils.collectByName(clones, OoxmlTags.hyperlinkClick)) {
			String id = link.getAttributeValue(XmlUtils.relationshipId);
			XmlElement rel = targets.get(id);
			if (rel == null) {
				continue;
			}
			String newId = renamed.get(id);
			if (newId == null) {
				newId = opcPackage.nextRelationshipId(part.path);
				XmlElement copy = opcPackage.addRelationship(part.path, hyperlinkType, rel.getAttributeValue(OpcPackage.targetAttribute), newId);
				String mode = rel.getAttributeValue(OpcPackage.targetModeAttribute);
				if (!mode.isEmpty()) {
					copy.setAttribute(OpcPackage.targetModeAttribute, mode);
				}
				renamed.put(id, newId);
				targets.put(newId, copy);
			}
			link.setAttribute(XmlUtils.relationshipId, newId);
		}
	}

	/**
	 * Gives every table row and column id in the copied elements a value of its own.
	 */
	public void relinkCopies(ArrayList<XmlElement> clones) {
		for (XmlElement clone : clones) {
			addNode(clone);
		}
	}

	public void addNode(XmlElement node) {
		node.forEachDescendant(e -> {
			if (OoxmlTags.rowIdExt.equals(e.name) || OoxmlTags.colIdExt.equals(e.name)) {
				e.setAttribute(OoxmlTags.valAttr, Long.toString(++cellLimit));
			}
		});
	}

	public void markChanged(XmlElement table) {
		rootNodes.add(table);
	}

	/**
	 * Points the picture owning the given non-visual properties at a new image part.
	 */
	public void putImage(String part, XmlElement properties, ImageInfo image) {
		opcPackage.replaceImage("ppt/media", part, properties.parent.parent, image);
	}

	public void putImage(String part, XmlElement properties, Document image) {
		opcPackage.replaceWithSvg("ppt/media", part, properties.parent.parent, image, loader);
	}

	/**
	 * Removes the slides with their notes pages from the deck and the package, and returns the
	 * paths of the removed parts.
	 */
	public HashSet<String> collectTargets(ArrayList<DocumentEntry> slides) {
		HashSet<String> removed = new HashSet<>();
		for (DocumentEntry slide : slides) {
			XmlElement slideId = slideIds.remove(slide);
			opcPackage.removeRelationship(presentationPart, slideId.getAttributeValue(XmlUtils.relationshipId));
			slideId.remove();
			opcPackage.removePart(slide);
			removed.add(slide.path);
			DocumentEntry page = notes.remove(slide);
			if (page != null) {
				opcPackage.removePart(page);
				removed.add(page.path);
			}
			entries.remove(slide);
		}
		reindex();
		return removed;
	}

	/**
	 * Copies the run of slides count times, each set after the previous one and the first after
	 * the last slide of the run. Every copy gets its own notes page, hyperlinks and bound charts.
	 * Returns the parts of each set, a slide followed by its notes page.
	 */
	public ArrayList<ArrayList<Slot>> expandEntries(int count, ArrayList<DocumentEntry> slides) {
		ArrayList<ArrayList<Slot>> sets = new ArrayList<>(count);
		DocumentEntry last = slides.get(slides.size() - 1);
		XmlElement anchor = slideIds.get(last);
		int position = entries.indexOf(last);
		for (int i = 0; i < count; i++) {
			ArrayList<Slot> slots = new ArrayList<>();
			for (DocumentEntry slide : slides) {
				DocumentEntry copy = copyPart(slide, "ppt/slides", "slide");
				slots.add(new Slot(copy, ShapeContext.PartKind.Slide));
				XmlElement slideId = new XmlElement(slideIds.get(slide));
				anchor.insertAfter(slideId);
				anchor = slideId;
				slideId.setAttribute(idAttr, Integer.toString(++maxSlideId));
				slideId.setAttribute(XmlUtils.relationshipId, opcPackage.addRelationship(presentationPart.path, slideType, copy));
				slideIds.put(copy, slideId);
				entries.add(++position, copy);
				if (targetsByEntry.containsKey(slide)) {
					loadHyperlinks(copy);
				}
				DocumentEntry page = notes.get(slide);
				if (page != null) {
					DocumentEntry pageCopy = copyPart(page, "ppt/notesSlides", "notesSlide");
					slots.add(new Slot(pageCopy, ShapeContext.PartKind.Notes));
					notes.put(copy, pageCopy);
					retarget(copy, notesType, pageCopy);
					retarget(pageCopy, slideType, copy);
					if (targetsByEntry.containsKey(page)) {
						loadHyperlinks(pageCopy);
					}
				}
				chartBinder.rebindCharts(copy.getTree().getSelfList(), slide, copy);
			}
			sets.add(slots);
		}
		reindex();
		return sets;
	}

	private DocumentEntry copyPart(DocumentEntry part, String folder, String name) {
		return opcPackage.copyPart(folder, name, opcPackage.getOverride("/" + part.path).contentType, part);
	}

	private void retarget(DocumentEntry part, String type, DocumentEntry target) {
		for (XmlElement rel : opcPackage.getRelationships(part.path)) {
			if (type.equals(rel.getAttributeValue(OpcPackage.typeAttribute))) {
				rel.setAttribute(OpcPackage.targetAttribute, "/" + target.path);
			}
		}
	}

	/**
	 * Adds the message as a bold red text box across the top of the first slide.
	 */
	static void applyPending(ArrayList<DocumentEntry> slides, DocumentEntry presentation, String message) {
		if (slides.isEmpty()) {
			return;
		}
		XmlElement shapes = slides.get(0).getTree().getChild(OoxmlTags.cSld).getChild(InternedKey.of("spTree", pml));
		int id = 0;
		for (XmlElement properties : shapes.findDescendants(OoxmlTags.cNvPr)) {
			id = Math.max(id, XmlUtils.parseDecimal(properties.getAttributeValue(idAttr)));
		}
		XmlElement size = presentation.getTree().getChild(InternedKey.of("sldSz", pml));
		XmlElement shape = add(shapes, OoxmlTags.slide);
		XmlElement nonVisual = add(shape, OoxmlTags.slideNvSpPr);
		add(nonVisual, OoxmlTags.cNvPr, "id", Integer.toString(id + 1), "name", "Unlicensed");
		add(nonVisual, InternedKey.of("cNvSpPr", pml), "txBox", "1");
		add(nonVisual, OoxmlTags.nvPr);
		XmlElement properties = add(shape, InternedKey.of("spPr", pml));
		XmlElement frame = add(properties, InternedKey.of("xfrm", dml));
		add(frame, InternedKey.of("off", dml), "x", "0", "y", "0");
		add(frame, InternedKey.of("ext", dml), "cx", size == null ? "9144000" : size.getAttributeValue(InternedKey.of("cx")), "cy", "369332");
		add(add(properties, InternedKey.of("prstGeom", dml), "prst", "rect"), InternedKey.of("avLst", dml));
		XmlElement body = add(shape, OoxmlTags.txBody);
		add(body, InternedKey.of("bodyPr", dml), "wrap", "square");
		XmlElement run = add(add(body, OoxmlTags.drawingParagraph), OoxmlTags.drawingRun);
		add(add(add(run, OoxmlTags.runProps, "lang", "en-US", "b", "1"), InternedKey.of("solidFill", dml)), InternedKey.of("srgbClr", dml), "val", "FF0000");
		add(run, OoxmlTags.drawingText).withText(message);
	}

	private static XmlElement add(XmlElement parent, InternedKey name, String... attributes) {
		XmlElement child = new XmlElement(name, parent.findPrefix(name.namespace));
		parent.addChild(child);
		for (int i = 0; i < attributes.length; i += 2) {
			child.setAttribute(InternedKey.of(attributes[i]), attributes[i + 1]);
		}
		return child;
	}
}
