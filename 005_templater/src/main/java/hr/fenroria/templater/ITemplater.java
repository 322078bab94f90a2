package hr.fenroria.templater;

/**
 * Base template handler.
 */
public interface ITemplater {
    /**
     * Gets all tags from the opened document.
     */
    String[] tags();

    /**
     * Gets tag metadata from the opened document.
     * 
     * @param prefix Tag prefix used for filtering.
     * @param filter Whether the returned tags are filtered.
     */
    String[] getMetadata(String prefix, boolean filter);

    /**
     * Gets tag metadata using the provided offset.
     * 
     * @param key The tag to search.
     * @param offs The offset to fetch tag metadata.
     */
    String[] getMetadata(String key, int offs);

    /**
     * Fills all matched tags with provided value.
     *
     * @param key Tag text or name.
     * @param value Replacement value for the matched tags.
     */
    boolean replace(String key, Object value);

    /**
     * Fills a tag at a given position with a given value.
     * 
     * @param tag Tag text or name.
     * @param pos Zero-based position of the tag to replace.
     * @param data Replacement data for the matched tag.
     */
    int replace(String tag, int pos, Object data);

    /**
     * Resizes the parts matched by provided array of tags to the specified size.
     * 
     * @param keys Array of placeholders for matched parts.
     * @param count New item count.
     */
    boolean resize(String[] keys, int count);

    /**
     * Splits the current document into the provided number of clones.
     *
     * @param size Number of clones to return.
     */
    ITemplater[] clone(int size);
}
