/*
 * Maps a template cell to its part wrapped in a Box, so the result is never the empty value.
 */
package hr.fenroria.templater;

final class CellPartOption extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        TemplateCell templatecell = (TemplateCell) v1;
        return new Box<>(templatecell.part);
    }

    public CellPartOption()
    {
    }
}
