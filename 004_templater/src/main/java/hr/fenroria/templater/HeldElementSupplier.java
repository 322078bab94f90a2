/*
 * Supplies the holder's current value cast to a DOM Element. It reads the value anew on each get,
 * so later updates to the holder show through.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class HeldElementSupplier extends Supplier<Element> implements Mapper {
    private final LazyStringSetHolder holder;

    @Override
    public final Object get() {
        return (Element) holder.value;
    }

    public HeldElementSupplier(LazyStringSetHolder holder) {
        super();
        this.holder = holder;
    }
}
