/*
 * Formats a non-String value with the pattern inside format(...), passing the value as the single
 * format argument. Strings, and queries without an argument, are returned unchanged.
 */
package hr.fenroria.templater;

/** Formats value with parameter in brackets on the query string. */
final class FormatTagHandler implements Resolver {

    public static FormatTagHandler MODULE$ = new FormatTagHandler();

    final private char[] prefix;

    @Override
    public final Object resolve(Object value, String query) {
        if (value instanceof String) {
            return value;
        } else {
            final String format = ParseUtil.argumentOf(query, prefix);
            if (format.isEmpty()) {
                return value;
            } else {
                // A null value becomes an empty string instead of being passed to the formatter.
                if (value == null) {
                    value = "";
                } else {
                    value = new TextOps(format).format(Implicits.wrapArray((Object) new Object[]{ value }));
                }
                return value;
            }
        }
    }

    private FormatTagHandler() {
        prefix = "format(".toCharArray();
    }

}
