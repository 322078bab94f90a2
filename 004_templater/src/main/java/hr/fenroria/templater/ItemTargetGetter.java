/*
 * Maps a template context item to its target field, unchanged.
 */
package hr.fenroria.templater;

final class ItemTargetGetter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).target;
    }

    public ItemTargetGetter() {
    }
}
