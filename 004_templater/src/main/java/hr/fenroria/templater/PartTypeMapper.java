/*
 * Maps a part to its type as computed by PartTypes$.typeOf.
 */
package hr.fenroria.templater;

final class PartTypeMapper extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        return PartTypes$.typeOf((DocumentSource) v1);
    }

    public PartTypeMapper() {}
}
