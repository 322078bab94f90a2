/*
 * Turns a pair (x, id) into ((x, id), entry), where entry is what the processor's sectionsById
 * holds for id; a null pair throws MatchError.
 */
package hr.fenroria.templater;

final class NodeBindingMapper extends AbstractFunction1 implements Serializable {
    public NodeBindingMapper(TemplateProcessor processor) {
        this.processor = processor;
    }

    @Override
    public final Object apply(Object o) {
        Tuple2 pair = (Tuple2) o;
        if (pair != null) {
            TemplateProcessor.SectionEntry sectionEntry = processor.sectionsById.get(pair._2());
            return new Tuple2<>(pair, sectionEntry);
        } else {
            throw new MatchError(pair);
        }
    }

    private final TemplateProcessor processor;
}
