/*
 * Handles collapse-to(path) for whole tags: an empty value resizes both the metadata's region and
 * the named path to zero together, returning NESTED_TAGS when resize reports true.
 */
package hr.fenroria.templater;

final class CollapseToPlugin implements Handler {

    public static final Handler INSTANCE = new CollapseToPlugin();
    private final static char[] COLLAPSE_TO_PREFIX = "collapse-to(".toCharArray();


    public CollapseToPlugin() {
    }


    @Override
    public Handled handle(Object value, String tag, String metadata, int tagIndex, Templater template) {
        final var path = ArgParser.extractArgument(tag, COLLAPSE_TO_PREFIX);
        // Calls that carry a specific tagIndex are ignored.
        if (path.isEmpty() || tagIndex != -1) {
            return Handled.NOTHING;
        }
        if (!CollapsePlugin.isEmptyValue(value)) {
            return Handled.NOTHING;
        }
        var clone = template;
        return (clone.resize(new String[]{metadata, path}, 0)) ? Handled.NESTED_TAGS : Handled.NOTHING;
    }
}
