/*
 * Predicate over CacheRefBuilder: true only for builders that are not shared and whose cell list
 * holds exactly as many entries as the template cell array given at construction.
 */
package hr.fenroria.templater;

final class UnsharedSameSizeFilter extends AbstractFunction implements Mapper
{
    private final TemplateCell nodes[];

    @Override
    public final Object apply(Object v1)
    {
        CacheRefBuilder cacherefbuilder;
        return !(cacherefbuilder = (CacheRefBuilder) v1).isShared && cacherefbuilder.cells.size() == nodes.length;
    }

    public UnsharedSameSizeFilter(TemplateCell atemplatecell[])
    {
        super();
        nodes = atemplatecell;
    }
}
