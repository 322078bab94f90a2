/*
 * Defers looking up a tag's default value: create asks NameSource to resolve the key against the
 * templater only when called.
 */
package hr.fenroria.templater;

final class LazyCallValue extends AbstractFunction0 implements SerializableFunction {

    public final ITemplater templater;
    public final String key;

    @Override
    public final Object create() {
        return NameSource.resolveValue(this.templater, this.key);
    }

    public LazyCallValue(final ITemplater templater, final String key) {
        this.templater = templater;
        this.key = key;
    }
}
