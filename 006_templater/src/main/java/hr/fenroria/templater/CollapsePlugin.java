/*
 * Handles the collapse tag: when the bound value counts as empty, the region named by the tag's
 * metadata is resized to zero and NESTED_TAGS is reported if resize succeeds. isEmptyValue is
 * shared with the other collapse handlers and defines emptiness for null, strings, Booleans, and
 * Java and Scala collection types.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

final class CollapsePlugin implements Handler {

    public static final Handler INSTANCE = new CollapsePlugin();
    private final static char[] COLLAPSE_TOKEN = "collapse".toCharArray();


    public CollapsePlugin() {
    }


    public static boolean isEmptyValue(Object value) {
        // The first matching type test decides emptiness. Values of any other type, such as
        // numbers, are never empty.
        if (null == value) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Boolean) {
            // Boolean.TRUE counts as empty, while Boolean.FALSE does not.
            return Boolean.TRUE.equals(value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof Iterable) {
            return !((Iterable<?>) value).iterator().hasNext();
        }
        if (value instanceof Iterator) {
            // Only hasNext is checked, so iterators and enumerations are not advanced.
            return !((Iterator<?>) value).hasNext();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Enumeration) {
            return !((Enumeration<?>) value).hasMoreElements();
        }
        if (value instanceof scala.collection.Iterable) {
            return ((scala.collection.Iterable<?>) value).isEmpty();
        }
        if (value instanceof scala.collection.Iterator) {
            return !((scala.collection.Iterator<?>) value).hasNext();
        }
        return false;
    }


    @Override
    public Handled handle(Object value, String tag, String metadata, int tagIndex, Templater template) {
        if (!TemplaterUtil.matchesIgnoreCase(tag, COLLAPSE_TOKEN)) {
            return Handled.NOTHING;
        }
        if (isEmptyValue(value)) {
            Templater clone;
            // When tagIndex is -1, the metadata is used as a tag name. Otherwise the metadata and
            // the index together identify one tag occurrence through TagPosition.
            if (tagIndex == -1) {
                // clone refers to the same templater and no copy is made, so the resize changes
                // the caller's document.
                clone = template;
                final var path = metadata;
                // NESTED_TAGS is returned only when resize reports true, and NOTHING otherwise.
                return (clone.resize(new String[]{path}, 0)) ? Handled.NESTED_TAGS : Handled.NOTHING;

            } else {
                final var tagSeq = new Templater.TagPosition(metadata, tagIndex);
                clone = template;
                return (clone.resize(new Templater.TagPosition[]{tagSeq}, 0)) ? Handled.NESTED_TAGS : Handled.NOTHING;
            }
        } else {
            return Handled.NOTHING;
        }
    }
}
