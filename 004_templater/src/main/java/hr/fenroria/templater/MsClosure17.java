package hr.fenroria.templater;

final class MsClosure17 extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        return ((TemplateCell) v1).cellInfo.mergeSource;
    }

    public MsClosure17()
    {
    }
}
