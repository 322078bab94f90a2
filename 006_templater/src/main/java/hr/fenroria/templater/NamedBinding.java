package hr.fenroria.templater;

/**
 * Holds an immutable key and value alongside an archive entry, all set once by the constructor.
 */
final class NamedBinding {

    public final ArchiveEntry binding;
    public final String key;
    public final String value;

    public NamedBinding(final String key, final String value, final ArchiveEntry archiveEntry) {
        this.key = key;
        this.value = value;
        this.binding = archiveEntry;
    }
}
