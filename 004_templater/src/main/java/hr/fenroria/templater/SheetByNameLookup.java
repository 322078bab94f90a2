/*
 * Resolves a sheet name to its document part through the templater's by-name lookup. When the
 * lookup finds nothing, it throws IllegalArgumentException naming the sheet.
 */
package hr.fenroria.templater;

final class SheetByNameLookup extends AbstractFunction implements Mapper
{
    private final XlsxTemplater templater;

    @Override
    public final Object apply(Object v1)
    {
        String s1 = (String) v1;
        Optional sheet;
        // Only a Box result counts as found; any other option result leads to the exception.
        if ((sheet = templater.context.sheetsByName.find(s1)) instanceof Box)
        {
            return (DocumentSource) ((Box) sheet).value;
        }
        throw new IllegalArgumentException((new StringAppender()).append("Unknown sheet name: ").append(s1).toString());
    }

    public SheetByNameLookup(XlsxTemplater documenttemplater)
    {
        super();
        // A null templater makes construction throw NullPointerException.
        if (documenttemplater == null)
        {
            throw null;
        }
        templater = documenttemplater;
    }
}
