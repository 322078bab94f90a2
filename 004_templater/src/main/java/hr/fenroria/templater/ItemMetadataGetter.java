/*
 * Maps a template context item to its metadata field, unchanged.
 */
package hr.fenroria.templater;

final class ItemMetadataGetter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object item) {
        return ((TemplateContext.Item) item).metadata;
    }

    public ItemMetadataGetter() {
    }
}
