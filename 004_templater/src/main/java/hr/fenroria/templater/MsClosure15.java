package hr.fenroria.templater;

final class MsClosure15 extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        TemplateCell templatecell;
        return (templatecell = (TemplateCell) v1).cellInfo.isDynamic && !templatecell.hasRowContext;
    }

    public MsClosure15()
    {
    }
}
