package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * A Mapper class for linking a copied pivot table and its cache definition
 */
final class PivotTableLinker extends AbstractFunction implements Mapper {

	/**
	 * The template context
	 */
	final TemplateContext context;

	/**
	 * The sheet part
	 */
	public final DocumentSource sheetPart;

	/**
	 * The sheet relations
	 */
	public final DocumentSource sheetRelations;

	/**
	 * The cache ids
	 */
	public final HashMap cacheIds;

	/**
	 * The parts linked to the sheet
	 */
	private final TemplateContext.SheetParts relations;

	/**
	 * Links a pivot table to a sheet
	 * @param e Element
	 * @return result of registering the cache definition part
	 */
	public final boolean linkPivotTable(final Element e) {
		// Gets the cache id
		final NameTable names = context.workbook.names;
		final int cacheId = names.nextCacheId;
		names.nextCacheId++;
		final DocumentSource pivotTablePart = context.resolvePart("xl/pivotTables/", e, "pivot table");
		final Option pivotRelations = context.relations.findRelations(pivotTablePart.systemId);
		if (!pivotRelations.isEmpty()) {
			final DocumentSource relationsPart = (DocumentSource) pivotRelations.get();
			final ArrayList cacheDefinitions = XmlNodes.childElements(relationsPart.getDocument().getDocumentElement());
			if (cacheDefinitions.size() != 1) {
				throw new IllegalArgumentException("Expected 1 cache definition for pivot table. Found: " + cacheDefinitions.size());
			}
			final DocumentSource cachePart = context.resolvePart("xl/pivotCache/", (Element) CollectionOps.head(JavaCollections.wrap(cacheDefinitions)), "pivot cache");
			final DocumentSource newPivotTablePart = context.relations.createPart("xl/pivotTables", "pivotTable", ContentTypes.MODULE$.pivotTable, pivotTablePart.getDocument(), ".xml");
			final DocumentSource newCachePart = context.relations.createPart("xl/pivotCache", "pivotCacheDefinition", ContentTypes.MODULE$.pivotCacheDefinition, cachePart.getDocument(), ".xml");
			e.setAttribute("Target", "/" + newPivotTablePart.systemId);
			newPivotTablePart.getDocument().getDocumentElement().setAttribute("cacheId", Integer.valueOf(cacheId).toString());
			final Element cacheRelation = context.relations.addRelation(newPivotTablePart.systemId, DomUtil.MODULE$.pivotCacheDefinitionType, "/" + newCachePart.systemId, Options.none());
			// Register the new cache in the workbook
			final Workbook workbook = context.workbook;
			final String relationId = cacheRelation.getAttribute("Id");
			final Element pivotCache = workbook.xml.document().createElement("pivotCache");
			workbook.pivotCachesElement().appendChild(pivotCache);
			pivotCache.setAttribute("cacheId", Integer.valueOf(cacheId).toString());
			pivotCache.setAttribute(DomUtil.MODULE$.relationIdAttribute, relationId);
			workbook.relations.addRelationWithId(workbook.part.value().systemId, DomUtil.MODULE$.pivotCacheDefinitionType, "/" + newCachePart.systemId, relationId);
			final Element cacheDefinition = newCachePart.getRootElement();
			if (cacheDefinition.hasAttribute(DomUtil.MODULE$.relationIdAttribute)) {
				cacheDefinition.removeAttribute(DomUtil.MODULE$.relationIdAttribute);
			}
			cacheDefinition.setAttribute("saveData", "0");
			cacheDefinition.setAttribute("refreshOnLoad", "1");
			final Option worksheetSource = CacheSources.worksheetSource(newCachePart.getDocument().getDocumentElement());
			final Option sheetName = CacheSources.sheetName(worksheetSource);
			final SheetNameUpdater nameUpdater = new SheetNameUpdater(this, worksheetSource);
			if (!sheetName.isEmpty()) {
				nameUpdater.applyTo((String) sheetName.get());
			}
			final Option reference = CacheSources.reference(worksheetSource);
			final RangeUpdater rangeUpdater = new RangeUpdater(this, worksheetSource);
			if (!reference.isEmpty()) {
				final String range = (String) reference.get();
				final RangeApplier rangeApplier = new RangeApplier(rangeUpdater, range);
				if (!worksheetSource.isEmpty()) {
					rangeApplier.applyTo((Element) worksheetSource.get());
				}
			}
			relations.pivotTables.register(newPivotTablePart);
			return relations.pivotCaches.register(newCachePart);
		}
		throw new IllegalArgumentException("Can't find relations for " + pivotTablePart.systemId);
	}

	/**
	 * The impl just calls linkPivotTable
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		return linkPivotTable((Element) v1);
	}

	/**
	 * Creates a pivot table linker instance
	 *
	 * @param a TemplateContext
	 * @param sheetPart DocumentSource
	 * @param c SheetParts
	 * @param cacheIds HashMap
	 * @param srr DocumentSource
	 */
	public PivotTableLinker(TemplateContext a, final DocumentSource sheetPart, TemplateContext.SheetParts c, final HashMap cacheIds, final DocumentSource srr) {
		this.context = a;
		this.relations = c;
		this.cacheIds = cacheIds;
		this.sheetPart = sheetPart;
		this.sheetRelations = srr;
	}
}
