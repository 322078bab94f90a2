/*
 * Wraps an ItemEntry array and hands it out as a Sequence through NumberChecks.
 */
package hr.fenroria.templater;

final class ItemHolder {
    private ItemEntry[] items;

    public final Sequence<ItemEntry> getItems() {
        return NumberChecks.MODULE$.asSequence((Object[]) this.items);
    }

    public ItemHolder(final ItemEntry[] items) {
        this.items = items;
    }
}
