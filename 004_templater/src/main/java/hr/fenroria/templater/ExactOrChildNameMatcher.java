/*
 * Tests whether a candidate name equals the stored name or is its parent, so stored "a.b.c"
 * matches "a.b" but not "a.bc".
 */
package hr.fenroria.templater;

final class ExactOrChildNameMatcher extends BaseMapper implements Mapper {

    private final String name;

    @Override
    public final Object apply(final Object value) {
        final String name = (String) value;
        if (this.name == null ? name == null : this.name.equals(name)) {
            return true;
        }
        return this.name.length() > name.length()
                && this.name.charAt(name.length()) == '.'
                && this.name.startsWith(name);
    }

    public ExactOrChildNameMatcher(String name) {
        this.name = name;
    }
}
