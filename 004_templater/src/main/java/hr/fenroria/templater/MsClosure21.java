package hr.fenroria.templater;

final class MsClosure21 extends AbstractFunction implements Mapper
{
    private final SheetLocator renderer;

    @Override
    public final Object apply(Object v1)
    {
        return renderer.locate((DocumentSource) v1);
    }

    public MsClosure21(SheetLocator sheetlocator)
    {
        renderer = sheetlocator;
        super();
    }
}
