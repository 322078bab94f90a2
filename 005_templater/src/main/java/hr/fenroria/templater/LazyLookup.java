/*
 * Deferred template-field check used by FallbackLookup. It calls PlaceholderScanner.hasField with
 * the owner's templater and wraps the boolean in Some.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction0;

final class LazyLookup extends AbstractFunction0<Some<Object>> implements Serializable {
    private final FallbackLookup owner;
    private final String name;

    @Override
    public final Some<Object> apply() {
        return new Some<Object>(PlaceholderScanner.instance.hasField(owner.templater, name));
    }

    public LazyLookup(final FallbackLookup owner, final String name) {
        // Rejects a null owner at construction, so apply never has to dereference it later.
        if (owner == null)
            throw new NullPointerException();
        this.owner = owner;
        this.name = name;
    }
}
