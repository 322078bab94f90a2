/*
 * Parses a template cell's parent reference into indexes and returns them as an iterable, which is
 * empty when parsing found none.
 */
package hr.fenroria.templater;

final class ParentIndexParser extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        TemplateCell item = (TemplateCell) v1;
        return OptionUtil.toIterable(CellIndexParser.MODULE$.parseIndexes(item.getParentReference()));
    }

    public ParentIndexParser()
    {
    }
}
