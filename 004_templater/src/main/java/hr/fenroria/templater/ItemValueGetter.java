/*
 * Maps a template context item to its value field, unchanged.
 */
package hr.fenroria.templater;

final class ItemValueGetter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).value;
    }

    public ItemValueGetter() {
    }
}
