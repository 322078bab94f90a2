/*
 * Applying it to a ParamMatcher runs that matcher's matches with the captured key, templater and
 * value, and returns the boolean result.
 */
package hr.fenroria.templater;

final class ChainedBinder extends AbstractFunction1 implements SerializableFunction {

    private final ITemplater templater;
    private final Object value;
    private final Optional options;
    private final String key;

    @Override
    public final Object apply(final Object o) {
        final ParamMatcher binder = (ParamMatcher) o;
        // The value goes in the options slot and the stored Optional goes in the default value
        // slot.
        return binder.matches(key, templater, value, options);
    }

    public ChainedBinder(final ITemplater templater,
                         final Object value,
                         final Optional options,
                         final String key) {
        this.templater = templater;
        this.value = value;
        this.options = options;
        this.key = key;
    }
}
