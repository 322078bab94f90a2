/*
 * Resolver that blanks out a value when the option equals hide as judged by
 * TextUtils.equalsIgnoreCase; every other option leaves the value as it was.
 */
package hr.fenroria.templater;

/**
 * Hide formatter
 */
final class HideFormatter implements Resolver {

    public static HideFormatter instance = new HideFormatter();

    private final char[] keyword = "hide".toCharArray();

    private HideFormatter() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        if (TextUtils.equalsIgnoreCase(option, keyword)) {
            return "";
        }
        return value;
    }

}
