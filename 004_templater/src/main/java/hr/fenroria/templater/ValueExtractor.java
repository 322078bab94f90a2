/*
 * Returns the second slot of a Tuple2 cast to TemplateWriter, such as the pairs built by
 * PairWithElement.
 */
package hr.fenroria.templater;

final class ValueExtractor extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object value) {
        return (TemplateWriter) ((Tuple2) value).second();
    }

    public ValueExtractor() {}
}
