/*
 * Predicate that is true for template cells that have no merge source, or whose merge source
 * position lies outside the given range.
 */
package hr.fenroria.templater;

final class MergeOutsideRangeFilter extends AbstractFunction implements Mapper
{
    private final CellRange range;

    @Override
    public final Object apply(Object v1)
    {
        TemplateCell templatecell = (TemplateCell) v1;
        // isEmpty short-circuits the test, so get is only called when a merge source exists.
        return templatecell.cellInfo.mergeSource.isEmpty() || !range.contains(templatecell.cellInfo.mergeSource.get().position);
    }

    public MergeOutsideRangeFilter(CellRange cellrange)
    {
        super();
        range = cellrange;
    }
}
