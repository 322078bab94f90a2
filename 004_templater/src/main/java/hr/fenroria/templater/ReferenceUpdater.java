/*
 * For each pair of an original sheet and its copy, reads the relationship elements stored under
 * the copy's systemId. It passes each one, in order, to a PivotTableLinker built from the template
 * context, both sheets and the renames map.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

final class ReferenceUpdater extends AbstractFunction implements Mapper {
    private final SheetProcessor val$processor;
    private final HashMap renames;

    public final void accept(Pair<DocumentSource, TemplateContext.SheetEntry> tuple) {
        // A null pair is rejected with NoMatchError.
        if (tuple != null) {
            TemplateContext context = val$processor.templateContext;
            DocumentSource olds = tuple.first();
            TemplateContext.SheetEntry news = tuple.second();
            HashMap r = renames;
            // Process each relationship element of the copied sheet
            DocumentSource sheet = news.sheet;
            ElementStream els = context.documents.lookup(sheet.systemId).toList().flatMap(new RelationsReader(), StreamFactory.MODULE$.builder());
            PivotTableLinker f = new PivotTableLinker(context, olds, news, r, sheet);
            ElementStream stream = els;
            // Walks the list one head at a time until it is empty.
            while (!stream.isEmpty()) {
                f.link((Element) stream.head());
                stream = (ElementStream) stream.tail();
            }
            UnitValue unit = UnitValue.VALUE;

            return;
        }
        throw new NoMatchError(tuple);
    }

    @Override
    public final Object apply(Object v1) {
        accept((Pair) v1);
        return UnitValue.VALUE;
    }

    public ReferenceUpdater(SheetProcessor processor, HashMap r) {
        super();
        if (processor == null) {
            throw null;
        }
        val$processor = processor;
        renames = r;
    }
}
