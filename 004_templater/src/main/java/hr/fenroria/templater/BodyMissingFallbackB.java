/*
 * A fallback supplier that never returns a value: get throws IllegalArgumentException saying the
 * body element is missing.
 */
package hr.fenroria.templater;

final class BodyMissingFallbackB extends Supplier<Value> implements Mapper {
    @Override
    public final Value get() {
        throw new IllegalArgumentException("Unable to find body element");
    }

    public BodyMissingFallbackB() {}
}
