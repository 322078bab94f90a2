package hr.fenroria.templater;

final class MsClosure18 extends AbstractFunction implements Mapper
{

    @Override
    public final Object apply(Object tuple)
    {
        TemplateCell node;
        return (node = (TemplateCell) tuple).isTagIn("sheet") || node.isTagIn("page");
    }

    public MsClosure18()
    {
    }
}
