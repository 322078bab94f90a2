/*
 * Supplier whose get never returns a value. It throws IllegalArgumentException whose message names
 * the sheet given at construction.
 */
package hr.fenroria.templater;

final class SheetNotFoundThrower extends Supplier<Nothing> implements Mapper
{
    private final String sheetName;

    @Override
    public final Object get()
    {
        throw new IllegalArgumentException((new StringAppender()).append("Unable to find sheet: ").append(sheetName).toString());
    }

    public SheetNotFoundThrower(String s)
    {
        super();
        sheetName = s;
    }
}
