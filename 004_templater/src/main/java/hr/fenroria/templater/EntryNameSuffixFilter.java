/*
 * Keeps DocumentSources whose systemId ends with the given suffix.
 */
package hr.fenroria.templater;

final class EntryNameSuffixFilter extends AbstractFunction implements Function1 {
    private final String suffix;

    @Override
    public final Object apply(Object arg1) {
        // Only systemId is lowercased, so the suffix must be lowercase to ever match.
        return ((DocumentSource) arg1).systemId.toLowerCase().endsWith(suffix);
    }

    public EntryNameSuffixFilter(String suffix) {
        this.suffix = suffix;
    }
}
