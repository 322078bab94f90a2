/*
 * Does the same deferred lookup as LazyCallValue with the constructor arguments in the other
 * order; create resolves the key through NameSource on demand.
 */
package hr.fenroria.templater;

final class LazyTagValue extends AbstractFunction0 implements SerializableFunction {

    public final String key;

    public final ITemplater templater;

    @Override
    public final Object create() {
        return NameSource.resolveValue(this.templater, this.key);
    }

    public LazyTagValue(final String key, final ITemplater templater) {
        this.key = key;
        this.templater = templater;
    }
}
