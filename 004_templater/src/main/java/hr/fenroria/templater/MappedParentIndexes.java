/*
 * Parses a template cell's parent reference into indexes. When indexes are found, they are mapped
 * through a ParentIndexMapper bound to that cell. The result is an iterable holding either one
 * mapped value or nothing.
 */
package hr.fenroria.templater;

final class MappedParentIndexes extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        TemplateCell item = (TemplateCell) v1;
        Optional indexes = CellIndexParser.MODULE$.parseIndexes(item.getParentReference());
        UnaryFunction mapper = new ParentIndexMapper(item);
        // The mapper runs only when parsing produced indexes; an empty result becomes an empty
        // iterable.
        return OptionUtil.toIterable(!indexes.isEmpty() ? new Box(mapper.apply(indexes.get())) : None$.MODULE$);
    }

    public MappedParentIndexes()
    {
    }
}
