/*
 * Turns the value into an empty string when the query names hide. For any other query the value is
 * returned unchanged.
 */
package hr.fenroria.templater;

/** Hides the value by replacing it with an empty string. */
final class HideTagHandler implements Resolver {

    public static HideTagHandler MODULE$ = new HideTagHandler();

    private final char[] prefix;

    @Override
    public final Object resolve(Object value, String query) {
        if (Names.equalsName(query, prefix)) {
            return "";
        } else {
            return value;
        }
    }

    private HideTagHandler() {
        prefix = "hide".toCharArray();
    }

}
