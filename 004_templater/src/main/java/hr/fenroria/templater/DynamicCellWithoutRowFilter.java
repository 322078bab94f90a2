/*
 * Keeps only template cells whose cell info is dynamic and that have no row context; failing
 * either condition excludes the cell.
 */
package hr.fenroria.templater;

final class DynamicCellWithoutRowFilter extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        TemplateCell templatecell;
        return (templatecell = (TemplateCell) v1).cellInfo.isDynamic && !templatecell.hasRowContext;
    }

    public DynamicCellWithoutRowFilter()
    {
    }
}
