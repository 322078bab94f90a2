/*
 * Chooses a column's option: the caller's fallback when it is defined, otherwise Some of whether
 * the template has a field with that name.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FallbackLookup extends AbstractFunction1<String, Option<Object>> implements Serializable {
    /**
     * Public because LazyLookup reads it through its owner.
     */
    public final ITemplater templater;
    private final Option<Object> fallback;

    @Override
    public final Option<Object> apply(final String name) {
        // Built on every call but applied only when fallback is empty.
        final LazyLookup lookup = new LazyLookup(this, name);
        if (!fallback.isEmpty()) return fallback;
        return lookup.apply();
    }

    public FallbackLookup(final ITemplater templater, final Option<Object> fallback) {
        this.templater = templater;
        this.fallback = fallback;
    }
}
