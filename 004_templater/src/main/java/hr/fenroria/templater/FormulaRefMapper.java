/*
 * Maps a template cell to the Position parsed from its parent reference, for use by
 * NodeIndex.collectAffected.
 */
package hr.fenroria.templater;

final class FormulaRefMapper extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        TemplateCell c = (TemplateCell) v1;
        return ImageLoader.INSTANCE.parseIndex(c.getParentReference());
    }

    public FormulaRefMapper() {
    }
}
