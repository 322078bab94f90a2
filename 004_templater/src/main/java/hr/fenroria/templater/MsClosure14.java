package hr.fenroria.templater;

final class MsClosure14 extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object tuple)
    {
        return ((TemplateCell) tuple).isTagIn("no-repeat");
    }

    public MsClosure14()
    {
    }
}
