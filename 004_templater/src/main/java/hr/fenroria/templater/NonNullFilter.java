/*
 * Predicate that is true for any non-null value, returned as a boxed Boolean.
 */
package hr.fenroria.templater;

final class NonNullFilter extends AbstractFunction<Object, Object> implements Function1 {
    @Override
    public final Object apply(Object arg1) {
        return arg1 != null;
    }

    public NonNullFilter() {
    }
}
