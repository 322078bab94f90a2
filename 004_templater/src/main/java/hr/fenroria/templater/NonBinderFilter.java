/*
 * Predicate that keeps every ParamMatcher except PropertyBinder instances.
 */
package hr.fenroria.templater;

final class NonBinderFilter extends AbstractFunction1 implements SerializableFunction {
    @Override
    public final Object apply(final Object o) {
        final ParamMatcher binder = (ParamMatcher) o;
        return !(binder instanceof PropertyBinder);
    }
}
