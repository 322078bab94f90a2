/*
 * Metadata lookups and repeated replacements on an ITemplater, done with loops that stop at the
 * first match. Comparisons go through TextUtils.equalsIgnoreCase, so the expected value should be
 * given in lower case.
 */
package hr.fenroria.templater;

import java.util.Iterator;
import java.util.LinkedHashSet;

final class TemplaterHelper {
    /**
     * Calls replace until it reports false and returns how many calls succeeded; the result is
     * zero when nothing is replaced.
     */
    public static int replaceAll(final ITemplater view, final String fieldName, final Object value) {
        int count = 0;
        while (view.replace(fieldName, value)) count++;
        return count;
    }

    private static boolean metadataMatches(final ITemplater view, final String fieldName, final char[] what) {
        final String[] metadata = view.getMetadata(fieldName, true);
        // A field with no metadata counts as no match.
        if (metadata == null) return false;
        boolean found = false;
        int i = 0;
        while (!found && i < metadata.length) {
            found = TextUtils.equalsIgnoreCase(metadata[i], what);
            i = i + 1;
        }

        return found;
    }

    public static boolean anyMetadataMatch(final ITemplater view, final String[] fieldNames, final char[] what) {
        boolean found = false;
        int i = 0;
        while (!found && i < fieldNames.length) {
            found = metadataMatches(view, fieldNames[i], what);
            i = i + 1;
        }

        return found;
    }

    public static boolean anyMatchInSet(final ITemplater view, final LinkedHashSet<java.lang.String> fieldNames, final char[] what) {
        boolean found = false;
        final Iterator iter = fieldNames.iterator();
        while (!found && iter.hasNext()) {
            found = metadataMatches(view, (String) iter.next(), what);
        }
        return found;
    }

    /**
     * The static initializer runs this once, publishing the single instance.
     */
    private TemplaterHelper() {
        instance = this;
    }

    public static TemplaterHelper instance;

    static {
        new TemplaterHelper();
    }
}
