package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A Mapper class for linking drawings and their charts
 */
final class DrawingLinker extends AbstractFunction implements Mapper {

	/**
	 * The template context
	 */
	private final TemplateContext context;

	/**
	 * The sheet part
	 */
	private final DocumentSource sheetPart;

	/**
	 * The parts linked to the sheet
	 */
	private final TemplateContext.SheetParts relations;

	/**
	 * The sheet relations
	 */
	private final DocumentSource sheetRelations;

	/**
	 * The impl copies the drawing and the charts it references
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		final String drawingsPrefix = "xl/drawings/";
		final Element e = (Element) v1;
		final DocumentSource drawingPart = context.resolvePart(drawingsPrefix, e, "drawing");
		final DocumentSource drawingTablePart = context.relations.createPart("xl/drawings", "drawing", ContentTypes.MODULE$.drawing, drawingPart.getDocument(), ".xml");
		e.setAttribute("Target", "/" + drawingTablePart.systemId);
		context.relations.copyRelations(drawingTablePart.systemId, drawingPart);
		// When the original drawing has no relations part, there are no charts to copy, so only
		// the drawing copy is appended below.
		final Option oldRelations = context.relations.findRelations(drawingPart.systemId);
		if (oldRelations.isDefined()) {
			// The copy's relations exist only if copyRelations above created them, so that call
			// must come first.
			final Option newRelations = context.relations.findRelations(drawingTablePart.systemId);
			if (newRelations.isEmpty()) {
				throw new IllegalArgumentException("Drawing relationship not created");
			}
			final ArrayList newList = XmlNodes.childElements(((DocumentSource) newRelations.get()).getDocument().getDocumentElement());
			final Stream oldStream = CollectionOps.toStream(JavaCollections.wrap(XmlNodes.childElements(((DocumentSource) oldRelations.get()).getDocument().getDocumentElement())));
			// Old and new relation elements are paired by position, which relies on copyRelations
			// keeping the original order.
			final PairIterator it = ((PairSeq) Sequences.zip((ZipSource) oldStream, (ItemSeq) CollectionOps.toStream(JavaCollections.wrap(newList)), (BuilderFactory) Scheduler.MODULE$.builder())).iterator();
			// Loop through the charts
			while (it.hasNext()) {
				final Pair pair = (Pair) it.next();
				final Element relation = (Element) pair.first();
				final Element newRelation = (Element) pair.second();
				final String type = relation.getAttribute("Type");
				final String chartType = DomUtil.MODULE$.chartType;
				// Relations of any other type are left as copyRelations wrote them.
				if (type == null ? chartType == null : type.equals(chartType)) {
					final String target = relation.getAttribute("Target");
					// Only the file name of the target is kept, so "../charts/chart3.xml" is
					// looked up as "xl/charts/chart3.xml".
					final String chartPartName = "xl/charts/" + target.substring(target.lastIndexOf('/') + 1);
					final Option chart = context.relations.parts.find(new PartNameMatcher(chartPartName));
					// Only its partName is used, in the message thrown when no chart part matches.
					final MissingChartFailure missingChart = new MissingChartFailure(target);
					if (!chart.isEmpty()) {
						final DocumentSource chartPart = (DocumentSource) chart.get();
						final DocumentSource newChartPart = context.relations.createPart("xl/charts", "chart", ContentTypes.MODULE$.chart, chartPart.getDocument(), ".xml");
						context.relations.copyRelations(newChartPart.systemId, chartPart);
						final Workbook workbook = context.workbook;
						final ArrayList formulas = ChartXml.formulaElements(newChartPart.getRootElement());
						for (int i = 0; i < formulas.size(); i++) {
							final Element formula = (Element) formulas.get(i);
							final String textContent = formula.getTextContent();
							// Formulas that name no sheet are left unchanged.
							final Option sheet = FormulaRefs.sheetName(textContent);
							if (sheet instanceof Some) {
								// The new name is derived from the old one together with the sheet
								// relations and sheet part ids, so all charts for this sheet get
								// the same name.
								final String newName = workbook.newSheetName((String) ((Some) sheet).value, sheetRelations.systemId, sheetPart.systemId);
								// The text from the last '!' onward is kept, so "Data!$A$1:$A$5"
								// becomes the quoted new name followed by "!$A$1:$A$5".
								formula.setTextContent(SheetNames.MODULE$.quote(newName) + textContent.substring(textContent.lastIndexOf('!')));
							}
						}
						// After the per-formula pass, any other sheet references in the chart XML
						// are renamed from this sheet's old name to its new one.
						final String oldSheetName = workbook.sheetName(sheetRelations.systemId);
						final String newSheetName = workbook.newSheetName(oldSheetName, sheetRelations.systemId, sheetPart.systemId);
						ChartXml.renameSheet(newChartPart.getRootElement(), oldSheetName, newSheetName);
						relations.charts.append(newChartPart);
						newRelation.setAttribute("Target", "/" + newChartPart.systemId);
						// Skips the throw below once the chart has been copied.
						continue;
					}
					throw new IllegalArgumentException("Can't find chart " + missingChart.partName);
				}
			}
		}
		final PartList drawings = relations.drawings;
		// The drawing is appended only after all of its charts are handled, so a missing chart
		// aborts before the drawing is registered.
		drawings.append(drawingTablePart);
		return drawings;
	}

	/**
	 * Creates a drawing linker instance
	 *
	 * @param a TemplateContext
	 * @param sheetPart DocumentSource
	 * @param relations SheetParts
	 * @param sheetRelations DocumentSource
	 */
	public DrawingLinker(TemplateContext a, final DocumentSource sheetPart, final TemplateContext.SheetParts relations, final DocumentSource sheetRelations) {
		this.context = a;
		this.sheetPart = sheetPart;
		this.sheetRelations = sheetRelations;
		this.relations = relations;
	}
}
