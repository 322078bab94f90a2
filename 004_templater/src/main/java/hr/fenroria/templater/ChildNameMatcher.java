/*
 * Tests whether a key lies strictly below the stored name: for stored "a", key "a.b" matches while
 * "a" and "ab" do not.
 */
package hr.fenroria.templater;

final class ChildNameMatcher extends BaseMapper implements Mapper {

    private final String name;

    @Override
    public final Object apply(final Object value) {
        final String key = (String) value;
        return key.startsWith(name) && key.length() > name.length() && key.charAt(name.length()) == '.';
    }

    public ChildNameMatcher(String name) {
        this.name = name;
    }
}
