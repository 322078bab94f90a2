/*
 * Extends a (key, SectionEntry) pair with an optional note, returning (pair, option). When
 * wrapValues is set, the entry's alias is looked up in the processor's notesById and the result is
 * wrapped by OptionUtil.apply; otherwise None is attached.
 */
package hr.fenroria.templater;

final class OptionalValueMapper extends AbstractFunction1 implements Serializable {

    public OptionalValueMapper(TemplateProcessor processor, boolean wrapValues) {
        this.processor = processor;
        this.wrapValues = wrapValues;
    }

    @Override
    public final Object apply(Object o) {
        Tuple2 pair = (Tuple2) o;
        // A null pair or a null first element throws MatchError.
        if (pair != null && pair._1() != null) {
            Option valueFor;
            if (wrapValues) {
                TemplateProcessor.SectionEntry entry = (TemplateProcessor.SectionEntry) pair._2();
                // the alias is computed on first access and cached afterwards
                valueFor = OptionUtil.apply(processor.notesById.get(
                        (byte) (entry.initBitmap & 2) == 0 ? entry.computeAlias() : entry.cachedAlias));
            } else {
                // With wrapValues off no lookup happens, so notesById is never read and no alias
                // is computed.
                valueFor = None.MODULE$;
            }
            return new Tuple2<>(pair, valueFor);
        } else {
            throw new MatchError(pair);
        }
    }

    private final TemplateProcessor processor;
    private final boolean wrapValues;
}
