package hr.fenroria.templater;

/**
 * Matches template tags against a node stack.
 */
interface TagMatcher<T extends Cursor> {
    /**
     * Attempts to match the tag to a given node stack.
     * 
     * @param tag The tag that needs to be matched.
     * @param scope The node stack to match against. 
     */
    boolean matches(TagInfo tag, NodeStack<T> scope);
}
