/*
 * Predicate that is true for document sources whose systemId, once lowercased, ends with ".vml",
 * so ".VML" matches too.
 */
package hr.fenroria.templater;

final class VmlSourceFilter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object source) {
        return ((DocumentSource) source).systemId.toLowerCase().endsWith(".vml");
    }

    public VmlSourceFilter() {
    }
}
