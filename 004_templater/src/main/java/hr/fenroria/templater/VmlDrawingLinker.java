/*
 * Finds a VML drawing part whose name matches the file name at the end of the relationship's
 * Target and copies it into a new xl/drawings part with a .vml extension. It then retargets the
 * element to the copy, copies the part's relations, and adds the copy to the sheet's VML drawing
 * list. If no part matches, it throws.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class VmlDrawingLinker extends AbstractFunction implements Mapper {
	private final TemplateContext context;
	private final TemplateContext.SheetParts linkContext;

	@Override
	public final Object apply(final Object v1) {
		final Element e = (Element) v1;
		final String target = e.getAttribute("Target");
		final int target_position = target.lastIndexOf('/');
		// "../drawings/vmlDrawing1.vml" gives "vmlDrawing1.vml", and a Target with no '/' is used
		// whole because lastIndexOf returns -1.
		final String target_short = target.substring(target_position + 1);
		final Option vml = context.relations.parts.find(new NameMatcher(target_short));
		if (!vml.isEmpty()) {
			final DocumentSource vmlPart = (DocumentSource) vml.get();
			final DocumentSource newVmlPart = context.relations.createPart("xl/drawings", "vmlDrawing", ContentTypes.MODULE$.vmlDrawing, vmlPart.getDocument(), ".vml");
			// The absolute path with a leading slash replaces the old relative Target.
			e.setAttribute("Target", "/" + newVmlPart.systemId);
			context.relations.copyRelations(newVmlPart.systemId, vmlPart);
			return linkContext.vmlDrawings.add(newVmlPart);
		}
		throw new IllegalArgumentException("Unable to find vml: " + target_short);
	}

	public VmlDrawingLinker(TemplateContext a, final TemplateContext.SheetParts linkContext) {
		this.context = a;
		this.linkContext = linkContext;
	}
}
