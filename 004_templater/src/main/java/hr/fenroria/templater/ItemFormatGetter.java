/*
 * Maps a template context item to its format field, unchanged.
 */
package hr.fenroria.templater;

final class ItemFormatGetter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).format;
    }

    public ItemFormatGetter() {
    }
}
