package hr.fenroria.templater;

final class MsClosure19 extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object tuple)
    {
        return ((TemplateCell) tuple).isTagIn("horizontal-resize");
    }

    public MsClosure19()
    {
    }
}
