/*
 * Handles collapse-nested for whole tags only. When the value is empty, every tag whose name
 * equals the metadata, or extends it after the configured separator, is resized to zero in a
 * single call.
 */
package hr.fenroria.templater;

import java.util.Arrays;

final class CollapseNestedPlugin implements Handler {

    private final static char[] COLLAPSE_NESTED_TOKEN = "collapse-nested".toCharArray();
    private final char separator;


    public CollapseNestedPlugin(char separator) {
        this.separator = separator;
    }


    @Override
    public Handled handle(Object value, String tag, String metadata, int tagIndex, Templater template) {
        if (tagIndex != -1 || !TemplaterUtil.matchesIgnoreCase(tag, COLLAPSE_NESTED_TOKEN)) {
            return Handled.NOTHING;
        }
        if (!CollapsePlugin.isEmptyValue(value)) {
            return Handled.NOTHING;
        }
        Templater clone;
        clone = template;
        final var path = metadata;
        final var prefix = path;

        final var len = prefix.length();
        // With separator '.' and metadata "order", the tags "order" and "order.items" are
        // selected, but "orders" is not. resize is called even when the filtered array is empty.
        return (clone.resize(
                Arrays
                        .stream(clone.tags())
                        .filter((s) -> s.startsWith(prefix) && (s.length() == len || (s.length() > len && s.charAt(len) == separator)))
                        .toArray(String[]::new),
                0))
                ? Handled.NESTED_TAGS : Handled.NOTHING;
    }
}
