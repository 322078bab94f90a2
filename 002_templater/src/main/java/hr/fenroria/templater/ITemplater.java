package hr.fenroria.templater;

/** Data engine wrapper for dynamically updating the template output. */
public interface ITemplater {
    /** Get all tags matched by the tag engine. */
    String[] tags();

    /** Returns the metadata of the given tag. */
    String[] getMetadata(String replace, boolean findAll);

    /** Returns the metadata of the given tag at the given position. */
    String[] getMetadata(String replace, int flags);

    /** Replaces the tag with the given value. */
    boolean replace(String same, Object value);

    /** Replace a singular tag on a singular zero-ordered position with the given value. */
    int replace(String existing, int position, Object value);

    /** Resize the engine to contain additional multi-tag objects (ex: rows, lines, etc.). */
    boolean resize(String[] existing, int fieldsCount);

    /**
     * Resize the engine to contain additional multi-tag objects (ex: rows, lines, etc.) based on the
     * {@link TagPosition} definitions.
     */
    boolean resize(TagPosition[] tags, int size);

    /** Clones the current template engine {@code count} times. */
    ITemplater[] clone(int count);

    /**
     * Tag position structure, can be used to mark and replace a singular tag at a given position.
     */
    public final static class TagPosition {
        /** The tag whose position should be changed or replaced */
        public final String tag;
        /** The zero-ordered position of the tag that should be replaced */
        public final int position;

        /** Constructs a new tag position structure */
        public TagPosition(String tag, int position) {
            // Tag and position are checked at construction, so every TagPosition holds a non-null
            // tag and a zero-based position of at least zero.
            if (tag == null)
                throw new IllegalArgumentException("tag can't be null");
            if (position < 0)
                throw new IllegalArgumentException("position can't be negative");
            this.tag = tag;
            this.position = position;
        }
    }
}
