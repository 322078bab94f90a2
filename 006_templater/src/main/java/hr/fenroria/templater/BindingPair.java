/*
 * Holds an immutable pairing of an archive entry with the render mode it is used under.
 */
package hr.fenroria.templater;

final class BindingPair
{
    public final ArchiveEntry binding;
    public final RenderMode mode;

    BindingPair(final ArchiveEntry binding, final RenderMode mode) {
        this.binding = binding;
        this.mode = mode;
    }
}
