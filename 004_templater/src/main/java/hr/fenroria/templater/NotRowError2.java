/*
 * Supplier whose get always throws IllegalArgumentException saying the item is not a row.
 */
package hr.fenroria.templater;

final class NotRowError2 extends AbstractSupplier<NoResult> implements UnaryFunction
{
    @Override
    public final Object get()
    {
        throw new IllegalArgumentException("Item is not a row");
    }
    public NotRowError2()
    {
    }
}
