/*
 * Replaces an empty or missing value with the text inside empty(...). The values replaced are
 * None, AbsentValue, null, an empty string, an empty array, an empty ElementStream and an Iterable
 * with no elements. Any other value, and any query that is not an empty(...) call, passes through.
 */
package hr.fenroria.templater;

/** Convert from non-resolvable key or empty list/options/strings to values from query arguments. */
final class EmptyTagHandler implements Resolver {

    public static EmptyTagHandler MODULE$ = new EmptyTagHandler();

    private final char[] prefix;

    @Override
    public final Object resolve(Object value, String query) {
        final String arg = ParseUtil.argumentOf(query, prefix);
        if (arg.isEmpty()) {
            return value;
        } else {
            if (None.MODULE$.equals(value)
                    || AbsentValue.MODULE$.equals(value)
                    || value == null
                    ) {
                value = arg;
            } else if (value instanceof String && ((String) value).isEmpty()) {
                value = arg;
            } else if (ArrayOps2.isArray(value, 1) && ArrayOps2.arrayLength(value) == 0) {
                value = arg;
            } else if (value instanceof ElementStream
                    && ((ElementStream) value).isEmpty()) {
                value = arg;
            } else if (value instanceof Iterable
                    && !((Iterable) value).iterator().hasNext()) {
                value = arg;
            }
            return value;
        }
    }

    private EmptyTagHandler() {
        prefix = "empty(".toCharArray();
    }

}
