/*
 * Rewrites a value for a bool(...) query. The argument is split on ',' or '/' into mappings: the
 * first replaces true, the second false, and the last None or null. Any other value, or a query
 * that is not a bool(...) call, comes back unchanged.
 */
package hr.fenroria.templater;

/** Convert values to custom boolean values or select one of several matching query arguments if value matches one of them. */
final class BoolTagHandler implements Resolver {

    public static BoolTagHandler MODULE$ = new BoolTagHandler();

    private final char[] prefix;
    private final Box<Object> trueValue;
    private final Box<Object> falseValue;

    @Override
    public final Object resolve(Object value, String query) {
        // For "bool(yes,no,unknown)" this is "yes,no,unknown", which is split below into three
        // mappings.
        final String arg = ParseUtil.argumentOf(query, prefix);
        if (arg.isEmpty()) {
            return value;
        } else {
            final TextLike text = new TextOps(arg);
            // character class regex of the escaped separators ',' and '/'
            final String separators = new TextBuilder().append((String) Implicits.wrapCharArray(",/".toCharArray()).foldLeft("[", new TextLike$1())).append("]").toString();
            final String[] mappings = text.toString().split(separators);
            // Both a plain Boolean and the Box wrappers built in the constructor are compared, so
            // true and the boxed true select the same mapping.
            if (Boolean.TRUE.equals(value) || trueValue.equals(value)) {
                value = mappings[0];
            } else if (Boolean.FALSE.equals(value) || falseValue.equals(value)) {
                value = mappings[1];
            } else if (None.MODULE$.equals(value) || value == null) {
                // With only two mappings, null takes mappings[1], the same text that false gets.
                value = mappings[mappings.length - 1];
            }
            return value;
        }
    }

    private BoolTagHandler() {
        prefix = "bool(".toCharArray();
        trueValue = new Box<Object>(true);
        falseValue = new Box<Object>(false);
    }

}
