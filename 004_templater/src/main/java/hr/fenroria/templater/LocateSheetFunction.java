/*
 * Maps a document source to the result of the sheet locator's locate method, delegating the whole
 * work to it.
 */
package hr.fenroria.templater;

final class LocateSheetFunction extends AbstractFunction implements Mapper
{
    private final SheetLocator renderer;

    @Override
    public final Object apply(Object v1)
    {
        return renderer.locate((DocumentSource) v1);
    }

    public LocateSheetFunction(SheetLocator sheetlocator)
    {
        super();
        renderer = sheetlocator;
    }
}
