/*
 * Maps a template context item to its valuePath, normalized by Names and then rendered as a
 * string.
 */
package hr.fenroria.templater;

final class ItemValuePathNormalizer extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object p) {
        TemplateContext.Item p_1 = (TemplateContext.Item) p;
        return Stream2.MODULE$.asString(Names.MODULE$.normalize(p_1.valuePath));
    }

    public ItemValuePathNormalizer() {
    }
}
