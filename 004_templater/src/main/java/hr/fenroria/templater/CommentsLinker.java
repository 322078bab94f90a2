/*
 * Copies the comments part named by a relationship element into a new part under xl and points the
 * element's Target at the copy. It also carries the original part's relations over to the copy and
 * adds the copy to the sheet's comments list.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class CommentsLinker extends AbstractFunction implements Mapper {
	private final TemplateContext context;
	private final TemplateContext.SheetParts linkContext;

	@Override
	public final Object apply(final Object v1) {
		final String commentsPrefix = "xl/";
		final Element e = (Element) v1;
		final DocumentSource commentsPart = context.resolvePart(commentsPrefix, e, "comments");
		final DocumentSource commentsDef = context.relations.createPart("xl", "comments", ContentTypes.MODULE$.comments, commentsPart.getDocument(), ".xml");
		// The leading slash makes the Target an absolute part path.
		e.setAttribute("Target", "/" + commentsDef.systemId);
		context.relations.copyRelations(commentsDef.systemId, commentsPart);
		return linkContext.comments.add(commentsDef);
	}

	public CommentsLinker(TemplateContext a, final TemplateContext.SheetParts linkContext) {
		this.context = a;
		this.linkContext = linkContext;
	}
}
