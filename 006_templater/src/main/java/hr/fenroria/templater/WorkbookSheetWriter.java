/*
 * Copies worksheet templates inside an OPC spreadsheet package and patches everything attached to
 * them. createSheets clones a group of source sheets count times and registers each clone in the
 * workbook after the last source sheet. It duplicates each clone's tables, drawings, charts,
 * comments, VML drawings, control properties and pivot tables, then rewrites formulas so each
 * clone refers to the sheets and tables of its own round. The writer shares one WorkbookReader, a
 * scratch StringBuilder and a running sheet count across calls. Other helpers add drawing and
 * image parts to a sheet, insert worksheet children in schema order, and add or reveal an extra
 * one-cell sheet when the workbook is saved.
 */
package hr.fenroria.templater;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

final class WorkbookSheetWriter {
	public final OpcPackage pkg;
	final Function<Document, ImageInfo> imageReader;
	/**
	 * Scratch builder shared by every Formula and table formula rewrite made by this writer.
	 */
	private final StringBuilder buffer = new StringBuilder();
	/**
	 * Position of each sheet part among the context's sheet names. createSheets unboxes it for
	 * every source sheet, so it must hold an entry for each sheet passed in.
	 */
	public final HashMap<DocumentEntry, Integer> sheetIndices = new HashMap<>();
	private final Function<String, DocumentEntry> partLookup;
	public final WorkbookReader context;

	public final HashMap<String, ParsedTag[]> arraysByName = new HashMap<>();
	/**
	 * Running total across all createSheets calls, checked against the configured sheet limit.
	 */
	private int sheetCount = 0;
	public final String rootName;
	public final Map.Entry<String, String>[] rootEntries;
	/**
	 * Order of trailing worksheet children used by insertElement. A new element goes before the
	 * first existing element that comes later in this list, keeping those children in the sequence
	 * the spreadsheet schema requires.
	 */
	private static final ArrayList<InternedKey> elementOrder = new ArrayList<>(Arrays.asList(
			SpreadsheetTags.ignoredErrors, InternedKey.of("smartTags", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			SpreadsheetTags.drawing, InternedKey.of("legacyDrawing", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			InternedKey.of("legacyDrawingHF", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			InternedKey.of("drawingHF", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			InternedKey.of("picture", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			InternedKey.of("oleObjects", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			InternedKey.of("controls", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			InternedKey.of("webPublishItems", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"),
			SpreadsheetTags.tableParts, InternedKey.of("extLst", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
	));

	public WorkbookSheetWriter(OpcPackage pkg, Invoker[] invoker,
							   Pattern placeholderPattern, int varLimit, int maxHoles,
							   Function<Document, ImageInfo> imageReader, Recorder recorder, boolean forceRecalculation, Placement placement) {
		this.pkg = pkg;
		this.imageReader = imageReader;
		// The sheet list, sheet names, formulas and pivot caches used below are read from and
		// registered in this reader.
		this.context = new WorkbookReader(pkg, invoker, placeholderPattern, varLimit, maxHoles, recorder, forceRecalculation, placement);
		var entry = pkg.getCustomXmlItem();
		this.rootName = entry.getKey();
		this.rootEntries = entry.getValue();

		// Resolves a sheet part by name for formula rendering. It throws IllegalArgumentException
		// for an unknown part rather than returning null.
		this.partLookup = partName -> {
			DocumentEntry foundPart;
			if ((foundPart = context.getSheetPart(partName)) == null) {
				throw new IllegalArgumentException("Unable to find part: " + partName);
			}
			return foundPart;
		};
		// Every calculation chain part is dropped at construction, before any sheet is copied, so
		// no chain listing the template's cells stays in the package.
		for (var calcSheets : pkg.findPartsFor("application/vnd.openxmlformats-officedocument.spreadsheetml.calcChain+xml")) {
			pkg.removePart(calcSheets);
		}
	}

	public final ArrayList<DocumentEntry> findParts(String partType) {
		return pkg.findPartsFor(partType);
	}

	/**
	 * Minimal empty spreadsheet drawing document, parsed as the starting tree for each drawing
	 * made by createDrawing.
	 */
	private final static byte[] emptyDrawingXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"></xdr:wsDr>".getBytes(StandardCharsets.UTF_8);

	/**
	 * Creates an element under root with root's prefix and places it by elementOrder. It scans the
	 * keys after the element's own position and inserts before the first one root already has,
	 * otherwise it appends. Example: inserting drawing into a sheet that has tableParts and none
	 * of the keys between them lands before tableParts. A key missing from the list has index -1,
	 * so it goes before the first listed element present.
	 */
	public static XmlElement insertElement(XmlElement root, InternedKey element) {
		var child = new XmlElement(element, root.prefix);
		var index = elementOrder.indexOf(element);
		XmlElement foundChild = null;
		for (var e = index + 1; e < elementOrder.size(); e++) {
			if ((foundChild = root.getChild(elementOrder.get(e))) != null) {
				break;
			}
		}
		if (foundChild != null) {
			foundChild.insertBefore(child);
		} else {
			root.addChild(child);
		}
		return child;
	}

	/**
	 * Adds an empty drawing part, links it from the parent sheet with a new relationship, and
	 * writes a drawing element carrying that relationship id into the sheet at its schema
	 * position. Returns a templater bound to the new drawing and its parent sheet.
	 */
	public final SheetTemplater createDrawing(DocumentEntry parent) {
		// Default content types for the xml and rels extensions are registered so the new drawing
		// and its relationship part have declared types.
		pkg.addDefault("xml", "application/xml");
		pkg.addDefault("rels", "application/vnd.openxmlformats-package.relationships+xml");
		var xmlTree = pkg.toXmlDocument(emptyDrawingXml);
		var entry = pkg.addXmlPart("xl/drawings/drawing", "application/vnd.openxmlformats-officedocument.drawing+xml", xmlTree);
		var id = pkg.addRelationship(parent.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing", entry);
		XmlElement drawingProxy = insertElement(parent.getTree(), SpreadsheetTags.drawing);

		drawingProxy.setAttribute(XmlUtils.relationshipId, id);
		return new SheetTemplater(context, entry, parent);
	}

	/**
	 * Stores the image under xl/media and links it, at the given node, from the sheet part the
	 * templater is bound to.
	 */
	public final void addImage(ImageInfo image, XmlElement node, SheetTemplater templater) {
		pkg.replaceImage("xl/media", templater.sheetPart.path, node, image);
	}

	/**
	 * Same as addImage, except the image description is read from an XML document through
	 * imageReader.
	 */
	public final void addImageFromDocument(Document imageXml, XmlElement node, SheetTemplater templater) {
		pkg.replaceWithSvg("xl/media", templater.sheetPart.path, node, imageXml, imageReader);
	}

	/**
	 * Holds one cloned sheet part and the parts copied along with it, so callers can process each
	 * clone's related parts. The hash sets keep one entry per part.
	 */
	public final static class SheetParts {
		public final DocumentEntry part;

		public final ArrayList<SpreadsheetTable.CreatedTable> tables;
		public final HashSet<DocumentEntry> drawings;
		public final HashSet<DocumentEntry> charts;
		public final ArrayList<DocumentEntry> comments;
		public final ArrayList<DocumentEntry> vmlDrawings;
		public final ArrayList<DocumentEntry> ctrlProps;
		public final HashSet<DocumentEntry> pivotTables;
		public final HashSet<DocumentEntry> pivotCaches;

		public SheetParts(DocumentEntry part) {
			this.tables = new ArrayList<>();
			this.drawings = new HashSet<>();
			this.charts = new HashSet<>();
			this.pivotTables = new HashSet<>();
			this.pivotCaches = new HashSet<>();
			this.comments = new ArrayList<>();
			this.vmlDrawings = new ArrayList<>();
			this.ctrlProps = new ArrayList<>();

			this.part = part;
		}
	}

	/**
	 * Copies sourceSheets count times and returns the clones grouped per round in source order;
	 * for example, count 2 with sheets A and B gives A1, B1, A2, B2. A negative sheetLimit means
	 * no limit. Otherwise the running total, which grows by count rather than by count times the
	 * number of source sheets, is checked before anything is copied. For example, a limit of 10
	 * with 8 already counted and count 3 throws.
	 */
	public final ArrayList<SheetParts> createSheets(int count, ArrayList<DocumentEntry> sourceSheets, Function<DocumentEntry, Iterable<String>> getSheetNames) {
		sheetCount += count;
		if (context.options.index >= 0) {
			if (sheetCount > context.options.index) {
				throw new RuntimeException("Too many sheets created: " + sheetCount + ". Current limit: " + context.options.index);
			}
		}
		var resultSheets = new ArrayList<SheetParts>(count * sourceSheets.size());
		// Workbook sheet entry of the last source sheet. It is advanced after every clone, so the
		// copies stay in order behind it.
		var insertAfter = context.getSheetEntry(sourceSheets.get(sourceSheets.size() - 1).path);

		// Table names reported for the source sheets. Each round maps them to that round's copied
		// table names.
		var tableNames = new ArrayList<String>();
		for (var sourceSheet : sourceSheets) {
			getSheetNames.apply(sourceSheet).forEach(tableName -> tableNames.add(tableName));
			// Pending formula, relation, cell reference and link state of every source sheet is
			// committed once before the copy loop, so every round clones the same source state.
			for (var formula : context.getCellFormulas(sourceSheet)) {
				formula.commit(false);
			}
			for (var relation : context.getRelations(sourceSheet)) {
				relation.render();
			}
			for (var validator : context.getCellRefs(sourceSheet)) {
				validator.save();
			}
			for (var refUrl : context.getLinks(sourceSheet)) {
				refUrl.flush();
			}
		}

		var siblingsResult = new ArrayList<XmlElement>();
		for (int iteration = 0; iteration < count; iteration++) {
			var sheetView = new ArrayList<SheetParts>();
			// Formula replacements collected by copyFormulas for this round, applied when the
			// clones' formulas are rendered.
			HashMap<String, String> formulaReplacementList = new HashMap<>();
			// Maps each source sheet path to this round's clone path, used to redirect sheet
			// references in formulas and table rewrites.
			HashMap<String, String> sheetPathLink = new HashMap<>();

			for (var sourceSheet : sourceSheets) {
				// Read before the child part is added, and used as the id the clone is registered
				// with.
				var newSheetId = context.getMaxSheetId();
				var child = pkg.copyPart("xl/worksheets", "sheet", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", sourceSheet);

				int sourceSheetIndex = sheetIndices.get(sourceSheet);
				var sourceTitle = context.getSheetNames().get(sourceSheetIndex);
				var newTitle = context.getSheetName(sourceSheetIndex);
				context.addSheet(child, newSheetId, insertAfter, newTitle);

				SheetParts clone = new SheetParts(child);
				context.copyFormulas(sourceSheet, child, formulaReplacementList);
				var childRels = pkg.getRelsPart(child.path);
				// Tables, drawings and comment-related parts are duplicated only when the cloned
				// sheet has a relationships part.
				if (childRels != null) {
					linkTables(child, childRels, clone);
					linkDrawings(child, childRels, clone, sourceSheet);
					linkComments(childRels, clone);
				}
				XmlElement sheetRoot, sheetView1;
				// Clearing tabSelected means the copy is not marked as a selected tab.
				if ((sheetRoot = child.getTree().getChild(SpreadsheetTags.sheetViews)) != null && (sheetView1 = sheetRoot.getChild(SpreadsheetTags.sheetView)) != null) {
					sheetView1.removeAttribute(SpreadsheetTags.tabSelected);
				}
				{
					sheetView.add(clone);
					insertAfter = insertAfter.getNextSibling();
					resultSheets.add(clone);
				}
				sheetPathLink.put(sourceSheet.path, clone.part.path);
			}
			// Tables of all clones in this round, keyed by name, so that pivot caches and formulas
			// can be pointed at this round's copies.
			var tables = new HashMap<String, SpreadsheetTable.CreatedTable>();
			for (var sheet : sheetView) {
				for (var table : sheet.tables) {
					tables.put(table.name, table);
				}
			}
			// sheetView holds the clones in the same order as sourceSheets, so position pairs each
			// source sheet with its clone.
			for (int position = 0; position < sourceSheets.size(); position++) {
				linkPivotTables(sourceSheets.get(position), sheetView.get(position), tables);
			}
			var tableLink = new HashMap<String, String>();
			for (var tableName : tableNames) {
				// Maps each source table name to the display name of its copy in this round.
				tableLink.put(tableName, tables.get(tableName).displayName);
			}
			for (var sheet : sheetView) {
				// One list is reused for every sheet and is cleared before that sheet's formula
				// elements are collected.
				siblingsResult.clear();
				sheet.part.getTree().collectDescendantsNamed(SpreadsheetTags.formula, siblingsResult);
				for (var formulaTemplate : siblingsResult) {
					//this is the current formula, we need a reference to find relative references on the current sheet
					var refs = new Formula(formulaTemplate, formulaTemplate.text, null, partLookup, sheetName -> context.getSheetTitle(sheetName), sheet.part, context.sheetIndex, buffer);
					// Each formula is rebuilt from this round's sheet paths, table names and
					// collected replacements, then stored back as the element text.
					var newFormula = refs.renderWithSheetNames(sheetPathLink, tableLink, formulaReplacementList);
					formulaTemplate.setText(newFormula);

				}
			}
			// Formulas inside the copied table parts are rewritten with the same round maps.
			for (var table : tables.values()) {
				SpreadsheetTable.rewriteFormulas(table.part, table.part, sheetPathLink, tableLink, formulaReplacementList, partLookup, sheetName -> context.getSheetTitle(sheetName), context.sheetIndex, buffer);
			}
		}
		return resultSheets;
	}

	/**
	 * Builds a package path from only the file name of the relationship target, prefixed by
	 * subType. For example, target ../tables/table1.xml with xl/tables/ gives
	 * xl/tables/table1.xml; any folders in the target are ignored.
	 */
	private DocumentEntry getRelationship(String subType, XmlElement relationType) {
		var resolvedPath = subType + Utils.getFileName(relationType.getAttributeValue(OpcPackage.targetAttribute));
		var part = pkg.getPart(resolvedPath, true);
		return part;
	}

	/**
	 * For every table relationship of the cloned sheet, removes the relationship and creates a
	 * table copy from the original table part. It then retargets the relationship element at the
	 * copy and records the copy in dest.
	 */
	private void linkTables(DocumentEntry child, DocumentEntry childRels, SheetParts dest) {
		var children = childRels.getTree().getChildren();
		// Iterates an array snapshot because relationships are removed from the package while
		// looping.
		for (var relation : children.toArray(new XmlElement[0])) {
			var relationType = relation.getAttributeValue(OpcPackage.typeAttribute);
			if (!"http://schemas.openxmlformats.org/officeDocument/2006/relationships/table".equals(relationType)) {
				continue;
			}
			var rId = relation.getAttributeValue(OpcPackage.idAttribute);
			pkg.removeRelationship(child, rId);

			var tableEntry = getRelationship("xl/tables/", relation);
			var table = SpreadsheetTable.createTable(pkg, child, tableEntry, context.sheetIndex, rId);
			relation.setAttribute(OpcPackage.targetAttribute, "/" + table.part.path);

			dest.tables.add(table);
		}
	}

	/**
	 * For every drawing relationship of the clone, copies the drawing part and retargets the
	 * relationship at it. When the drawing has its own relationships, the copied relationships
	 * part is walked in step with the source one, and every chart target is replaced by a fresh
	 * chart copy. Other targets, such as images, stay shared.
	 */
	private void linkDrawings(DocumentEntry child, DocumentEntry childRels, SheetParts dest, DocumentEntry parent) {
		for (var relation : childRels.getTree().getChildren()) {
			var relationType = relation.getAttributeValue(OpcPackage.typeAttribute);
			if (!"http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing".equals(relationType)) {
				continue;
			}
			var drawingPart = getRelationship("xl/drawings/", relation);

			var newDrawingPart = pkg.copyPart("xl/drawings", "drawing", "application/vnd.openxmlformats-officedocument.drawing+xml", drawingPart);
			relation.setAttribute(OpcPackage.targetAttribute, "/" + newDrawingPart.path);

			var childDrawingRels = pkg.getRelsPart(drawingPart.path);
			if (childDrawingRels != null) {
				var drawingRel = pkg.getRelsPart(newDrawingPart.path);
				if (drawingRel == null) {
					// addChildPart is expected to have copied the drawing's relationships; a
					// missing copy is treated as an error.
					throw new IllegalArgumentException("Drawing relationship not created for " + newDrawingPart.path);
				}

				var sList = childDrawingRels.getTree().getChildren();
				var dList = drawingRel.getTree().getChildren();

				//each drawing part can reference an image or a chart
				for (int i = 0; i < dList.size(); i++) {
					var srcChild = sList.get(i);
					var dChild = dList.get(i);
					var drawingType = srcChild.getAttributeValue(OpcPackage.typeAttribute);
					if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart".equals(drawingType)) {
						var chartPart = addChart(child, dest, srcChild.getAttributeValue(OpcPackage.targetAttribute), parent);

						//point the copied relationship to the copied chart
						dChild.setAttribute(OpcPackage.targetAttribute, "/" + chartPart);
					}
				}
			}

			dest.drawings.add(newDrawingPart);
		}
	}

	/**
	 * Copies the comments, VML drawing and control property parts that a cloned sheet links to,
	 * and retargets each relationship element at its copy. Other relationship types are left
	 * alone.
	 */
	private void linkComments(DocumentEntry childRels, SheetParts dest) {
		var children = childRels.getTree().getChildren();
		for (var relation : children) {
			var relationType = relation.getAttributeValue(OpcPackage.typeAttribute);
			if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments".equals(relationType)) {
				var commentEntry = getRelationship("xl/", relation);
				var newComment = pkg.copyPart("xl", "comments", "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml", commentEntry);

				relation.setAttribute(OpcPackage.targetAttribute, "/" + newComment.path);
				dest.comments.add(newComment);
			} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing".equals(relationType)) {
				var vmlName = Utils.getFileName(relation.getAttributeValue(OpcPackage.targetAttribute));
				// VML and control parts are located by comparing each part's name field with
				// the target's file name; a missing match throws.
				var vmlPart = pkg.findPart(entry -> entry.name.equals(vmlName));

				if (vmlPart == null) {
					throw new IllegalArgumentException("Unable to find vml: " + vmlName);
				}
				var newVmlDrawing = pkg.copyPart("xl/drawings", "vmlDrawing", "application/vnd.openxmlformats-officedocument.vmlDrawing", vmlPart);

				relation.setAttribute(OpcPackage.targetAttribute, "/" + newVmlDrawing.path);
				dest.vmlDrawings.add(newVmlDrawing);
			} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/ctrlProp".equals(relationType)) {
				var ctrlName = Utils.getFileName(relation.getAttributeValue(OpcPackage.targetAttribute));
				var ctrlPart = pkg.findPart(entry -> entry.name.equals(ctrlName));

				if (ctrlPart == null) {
					throw new IllegalArgumentException("Unable to find control: " + ctrlName);
				}
				var newCtrl = pkg.copyPart("xl/ctrlProps", "ctrlProp", "application/vnd.ms-excel.controlproperties+xml", ctrlPart);

				relation.setAttribute(OpcPackage.targetAttribute, "/" + newCtrl.path);
				dest.ctrlProps.add(newCtrl);
			}
		}
	}

	/**
	 * Copies the chart part named by chartTarget, keeping its registered content type. It then
	 * copies each part the new chart links to, resolved relative to the original chart path, and
	 * retargets the link. Targets with no existing part, or whose file name stripNumberedSuffix
	 * rejects, keep their original target. Finally the chart's formulas are moved from the parent
	 * sheet to child, and the new chart path is returned for the drawing relationship.
	 */
	private String addChart(DocumentEntry child, SheetParts dest, String chartTarget, DocumentEntry parent) {
		var chartName = Utils.getFileName(chartTarget);
		var chartEntry = "xl/charts/" + chartName;
		DocumentEntry chartPart = pkg.getPart(chartEntry, true);

		var contentType = pkg.getOverride("/" + chartPart.path).contentType;
		var newChart = pkg.copyPart("xl/charts", "chart", contentType, chartPart);

		var chartRels = pkg.getRelationships(newChart.path);
		for (var chartRel : chartRels) {
			@SuppressWarnings("ConstantConditions")
			var resolvedFullPath = XmlUtils.resolveRelativePath(chartPart.path, chartRel.getAttributeValue(OpcPackage.targetAttribute));
			var existingPart = pkg.getPart(resolvedFullPath, false);
			if (existingPart == null) {
				continue;
			}
			var resolvedName = XmlUtils.stripNumberedSuffix(Utils.getFileName(resolvedFullPath));
			if (resolvedName == null) {
				continue;
			}
			var existingContentType = pkg.getOverride("/" + existingPart.path).contentType;
			var newChartPart = pkg.copyPart("xl/charts", resolvedName, existingContentType, existingPart);
			chartRel.setAttribute(OpcPackage.targetAttribute, "/" + newChartPart.path);
		}
		SheetRefUpdater.updateFormulas(newChart, context, parent, child, buffer);
		dest.charts.add(newChart);

		return newChart.path;
	}

	/**
	 * For every pivot table linked from the clone in dest, copies the pivot table and its single
	 * cache definition. It gives them a new cache id from the shared sheetIndex counter and
	 * registers the cache in the workbook. child is the source sheet, used when rewriting the
	 * cache's sheet reference.
	 */
	private void linkPivotTables(DocumentEntry child, SheetParts dest, HashMap<String, SpreadsheetTable.CreatedTable> tables) {
		var childRels = pkg.getRelsPart(dest.part.path);
		var children = childRels == null ? Collections.<XmlElement>emptyList() : childRels.getTree().getChildren();
		for (var relation : children) {
			var relationType = relation.getAttributeValue(OpcPackage.typeAttribute);
			if (!"http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable".equals(relationType)) {
				continue;
			}
			// Post-increment: the current counter value becomes this cacheId and the counter moves
			// on, so each copied pivot table gets its own id.
			var cacheIndex = context.sheetIndex.nextPivotIndex++;

			var pivotTableEntry = getRelationship("xl/pivotTables/", relation);
			var pivotRels = pkg.getRelsPart(pivotTableEntry.path);

			if (pivotRels == null) {
				throw new IllegalArgumentException("Can't find relations for " + pivotTableEntry.path);
			}
			var relations = pivotRels.getTree().getChildren();
			// A pivot table must have exactly one relationship, its cache definition; zero or
			// several throw.
			if (relations.size() != 1) {
				throw new IllegalArgumentException("Expected 1 cache definition for pivot table. Found: " + relations.size());
			}
			var relCache = relations.get(0);
			var cacheEntry = getRelationship("xl/pivotCache/", relCache);
			var newPivotTable = pkg.addXmlPart("xl/pivotTables/pivotTable", "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotTable+xml", pivotTableEntry.requireArchive());
			var newCache = pkg.addXmlPart("xl/pivotCache/pivotCacheDefinition", "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheDefinition+xml", cacheEntry.requireArchive());

			// update the pivot table part
			relation.setAttribute(OpcPackage.targetAttribute, "/" + newPivotTable.path); // - Point the relationship to the copied pivot table
			newPivotTable.getTree().setAttribute(SpreadsheetTags.cacheId, Integer.toString(cacheIndex)); // - Update cacheId

			// update the pivot cache
			// - Link the copied pivot table to the copied cache definition
			pkg.addRelationship(newPivotTable.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition", newCache);
			// - Add this cache to the pivot caches node
			//  - Make sure cacheId of the cache entry is the same value as the above cacheId
			//  - Reference the cache through a new relationship
			var relId = context.pkg.addRelationship(context.workbookPart.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition", newCache);
			var pivotCaches = context.getPivotCaches();
			var pivotCacheNode = new XmlElement(SpreadsheetTags.pivotCache, pivotCaches.prefix);
			pivotCaches.addChild(pivotCacheNode);
			pivotCacheNode.setAttribute(SpreadsheetTags.cacheId, Integer.toString(cacheIndex));
			pivotCacheNode.setAttribute(XmlUtils.relationshipId, relId);
			// - If there is a relationship, remove it
			var cacheTree = newCache.getTree();
			if (cacheTree.hasAttribute(XmlUtils.relationshipId)) {
				cacheTree.removeAttribute(XmlUtils.relationshipId);
			}
			// - Update or add the saveData attribute set to false
			cacheTree.setAttribute(SAVE_DATA_KEY, "0");
			// - Update or add the refreshOnLoad attribute and set to true
			cacheTree.setAttribute(REFRESH_ON_LOAD_KEY, "1");
			// - Update the pivot cache definition to point to the newly created table
			var cacheSource = PivotTable.findWorksheetSource(newCache.getTree());
			// Only a worksheet source is patched: a named source is switched to the copied table's
			// display name, and a sheet reference is rebuilt from the source and clone paths.
			if (cacheSource != null) {
				String tableName = PivotTable.readSourceSheet(cacheSource);
				if (tableName != null) {
					var tableEntry = tables.get(tableName);
					if (tableEntry != null) {
						cacheSource.setAttribute(SpreadsheetTags.name, tableEntry.displayName);
					}
				}
				// - if current pivot table points to the current sheet, update the sheet name on pivot cache definition
				var cacheSheetName = PivotTable.readSheetName(cacheSource);
				if (cacheSheetName != null) {
					cacheSource.setAttribute(SHEET_KEY, context.get3DSheetName(cacheSheetName, child.path, dest.part.path));
				}
			}
			dest.pivotTables.add(newPivotTable);
			dest.pivotCaches.add(newCache);
		}
	}

	/**
	 * Attribute keys for the copied pivot cache definition root and its worksheet source, set in
	 * linkPivotTables.
	 */
	private static final InternedKey SAVE_DATA_KEY = InternedKey.of("saveData");
	private static final InternedKey REFRESH_ON_LOAD_KEY = InternedKey.of("refreshOnLoad");
	private static final InternedKey SHEET_KEY = InternedKey.of("sheet");

	/**
	 * Saves the workbook through the context on every call and stops there for empty text. If a
	 * sheet named Unlicensed version already exists, it is made visible when hidden and nothing
	 * else changes. Otherwise a one-cell worksheet holding the text in A1 is added and listed
	 * first in the sheets element.
	 */
	public final void addWatermarkSheet(String watermarkHtml) {
		DocumentEntry workbook = context.save(true);
		if (watermarkHtml.isEmpty()) {
			return;
		}
		final String watermarkCode = watermarkHtml;
		DocumentEntry entry = workbook;
		OpcPackage opc = pkg;
		XmlElement sheetsChild, foundChild;
		// The sheets element is matched by local name only; without it no sheet is added.
		if ((sheetsChild = entry.getTree().findChild(xmlElement -> "sheets".equals(xmlElement.name.name))) != null) {
			Optional<XmlElement> foundSheet = sheetsChild.getChildren().stream().filter(xmlElement -> "Unlicensed version".equals(xmlElement.getAttributeValue(SpreadsheetTags.name))).findFirst();
			if (foundSheet.isPresent()) {
				XmlElement.XmlAttribute sheetAttribute;
				if ((sheetAttribute = foundSheet.get().getAttribute(SpreadsheetTags.state)) != null && "hidden".equals(sheetAttribute.getValue2())) {
					foundSheet.get().removeAttribute(sheetAttribute.name);
				}
				return;
			}
			var watermarkData = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><dimension ref=\"A1\"/><sheetViews><sheetView workbookViewId=\"0\"/></sheetViews><sheetFormatPr defaultRowHeight=\"15\"/><sheetData><row r=\"1\" spans=\"1:1\"><c r=\"A1\" t=\"inlineStr\"><is><t>%s</t></is></c></row></sheetData><pageMargins left=\"0.7\" right=\"0.7\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/></worksheet>", watermarkCode);
			var xmlTree = opc.toXmlDocument(watermarkData.getBytes(StandardCharsets.UTF_8));
			var entry2 = opc.addXmlPart("xl/worksheets/sheet", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", xmlTree);

			// The new id is one above the highest existing sheetId; for example, ids 1, 2 and 5
			// give 6, and an empty list gives 1.
			var foundNumber = sheetsChild.getChildren().stream().mapToInt(node -> Integer.parseInt(node.getAttributeValue(SpreadsheetTags.sheetId))).max();
			var newSheetId = 1 + foundNumber.orElse(0);

			// The relationship is added from the fixed path xl/workbook.xml, not from the saved
			// workbook entry.
			var rId = opc.addRelationship("xl/workbook.xml", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet", entry2);
			final InternedKey keyName = SpreadsheetTags.sheet;
			final XmlElement parent = sheetsChild;
			foundChild = new XmlElement(keyName, parent.prefix);
			// Prepending puts the added sheet ahead of every existing sheet in tab order.
			parent.prependChild(foundChild);
			foundChild.setAttribute(SpreadsheetTags.name, "Unlicensed version");
			foundChild.setAttribute(XmlUtils.relationshipId, rId);
			foundChild.setAttribute(SpreadsheetTags.sheetId, Integer.toString(newSheetId));
		}
	}
}
