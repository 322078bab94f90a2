/*
 * Ignores its argument and always returns the part of the template cell captured at construction.
 */
package hr.fenroria.templater;

final class CellPartFunction extends AbstractFunction implements Mapper
{
    private final TemplateCell node;

    @Override
    public final Object apply(Object v1)
    {
        return node.part;
    }

    public CellPartFunction(TemplateCell templatecell)
    {
        super();
        node = templatecell;
    }
}
