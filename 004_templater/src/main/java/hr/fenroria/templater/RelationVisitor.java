/*
 * For each part it receives, appends the relations produced by the collector to the shared results
 * stream. It then runs NameVisitor over the workbook names that belong to the part and
 * ReferenceVisitor over the part's references, and returns unit.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

/**
 * A Mapper class collecting the relations of a part and visiting its names and references
 */
final class RelationVisitor extends AbstractFunction implements Mapper {
	private final TemplateContext context;
	private final Transformer2 collector;
	private final Stream results;

	@Override
	public final Object apply(final Object v1) {
		final DocumentSource part = (DocumentSource) v1;
		// Results accumulate across calls, since the stream is shared and never cleared here.
		results.appendAll((ItemSource) CollectionOps.toStream(JavaCollections.wrap((ArrayList) collector.apply(part))));
		CollectionOps.foreach(JavaCollections.wrap(context.workbook.namesOf(part)), new NameVisitor());
		CollectionOps.foreach(JavaCollections.wrap(context.workbook.referencesOf(part)), new ReferenceVisitor());
		return UnitValue.INSTANCE;
	}

	public RelationVisitor(TemplateContext context, final Transformer2 collector, final Stream results) {
		this.context = context;
		this.collector = collector;
		this.results = results;
	}
}
