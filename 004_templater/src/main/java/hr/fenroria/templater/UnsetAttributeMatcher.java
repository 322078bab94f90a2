/*
 * The reverse of AttributeValueMatcher: true only when the writer's scope is not aliased and its
 * prefix equals the captured value, with null matching only null.
 */
package hr.fenroria.templater;

final class UnsetAttributeMatcher extends AbstractFunction implements Function1 {
    private final String value;

    @Override
    public final Object apply(Object argument) {
        TemplateWriter writer = (TemplateWriter) argument;
        boolean matches;
        if (!writer.scope.aliased) {
            String prefix = writer.prefix;
            String expected = this.value;
            // With value "x", an unaliased writer with prefix "x" gives true, while the same
            // writer once aliased gives false.
            if (prefix == null ? expected == null : prefix.equals(expected)) {
                matches = true;
            } else {
                matches = false;
            }
        } else {
            matches = false;
        }
        return matches;
    }

    public UnsetAttributeMatcher(String value) {
        super();
        this.value = value;
    }
}
