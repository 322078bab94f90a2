package hr.fenroria.templater;

final class MsClosure13 extends AbstractFunction implements Mapper
{
    private final TemplateCell node;

    @Override
    public final Object apply(Object v1)
    {
        return node.part;
    }

    public MsClosure13(TemplateCell templatecell)
    {
        node = templatecell;
        super();
    }
}
