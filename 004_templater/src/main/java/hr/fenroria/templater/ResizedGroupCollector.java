/*
 * Gathers the elements and references of every row group in each resized part into two sets shared
 * with the caller. Because they are sets, entries repeated across parts or groups collapse.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class ResizedGroupCollector extends AbstractFunction implements Mapper
{
    private final HashSet ids;
    private final HashSet refs;

    @Override
    public final Object apply(Object v1)
    {
        XlsxTemplater.ResizedPart resizedpart = (XlsxTemplater.ResizedPart) v1;
        for (int i = 0; i < resizedpart.groups.length; i++)
        {
            RowResizer.CellRowUpdate cellrowupdate = resizedpart.groups[i];
            ids.addAll(cellrowupdate.elements);
            refs.addAll(cellrowupdate.refs);
        }
        return UnitValue.UNIT;
    }

    public ResizedGroupCollector(HashSet hashset, HashSet hashset1)
    {
        super();
        ids = hashset;
        refs = hashset1;
    }
}
