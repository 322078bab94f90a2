/*
 * Applies a String.format pattern from format(pattern) to non-string values, so format(%.2f) turns
 * 3.14159 into "3.14".
 */
package hr.fenroria.templater;

final class FormatPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new FormatPlugin();
    private final static char[] FORMAT_PREFIX = "format(".toCharArray();


    public FormatPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        // Strings are returned as they are, even when the tag matches.
        if (value instanceof String) {
            return value;
        }
        final var arg = ArgParser.extractArgument(tag, FORMAT_PREFIX);
        if (arg.isEmpty()) {
            return value;
        }
        // A null value becomes an empty string. A pattern that does not fit the value's type
        // throws from String.format.
        return (value != null) ? String.format(arg, value) : "";
    }
}
