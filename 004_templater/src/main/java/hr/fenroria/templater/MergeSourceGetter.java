/*
 * Maps a template cell to the merge-source optional held in its cell info, unchanged.
 */
package hr.fenroria.templater;

final class MergeSourceGetter extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        return ((TemplateCell) v1).cellInfo.mergeSource;
    }

    public MergeSourceGetter()
    {
    }
}
