/*
 * Range part source that returns the binder array it was built with, not a copy; the nested
 * Matcher tests a context with a handler.
 */
package hr.fenroria.templater;

final class ParamArray implements RangePartSource {
    private final Binder[] parts;

    @Override
    public final Binder[] getParts() {
        return parts;
    }

    public ParamArray(Binder[] ps) {
        parts = ps;
    }

    public interface Matcher<T extends MatchTarget> {
        boolean matches(MatchContext context, MatchHandler<T> handler);
    }
}
