/*
 * Supplier whose get always throws IllegalArgumentException saying the item is not a paragraph.
 */
package hr.fenroria.templater;

final class NotParagraphError2 extends AbstractSupplier<NoResult> implements UnaryFunction
{
    @Override
    public final Object get()
    {
        throw new IllegalArgumentException("Item is not a paragraph");
    }
    public NotParagraphError2()
    {
    }
}
