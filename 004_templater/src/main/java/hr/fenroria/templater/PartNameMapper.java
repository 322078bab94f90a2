/*
 * Maps each DocumentSource to its systemId string.
 */
package hr.fenroria.templater;

final class PartNameMapper extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object arg1) {
        return ((DocumentSource) arg1).systemId;
    }

    public PartNameMapper() {
    }
}
