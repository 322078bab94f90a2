package hr.fenroria.templater;

final class MsClosure31 extends AbstractFunction implements Mapper
{
    private final TemplateCell nodes[];

    @Override
    public final Object apply(Object v1)
    {
        CacheRefBuilder cacherefbuilder;
        return !(cacherefbuilder = (CacheRefBuilder) v1).isShared && cacherefbuilder.cells.size() == nodes.length;
    }

    public MsClosure31(TemplateCell atemplatecell[])
    {
        nodes = atemplatecell;
        super();
    }
}
