/*
 * Holds a FillHandler array and exposes it as a Scala Traversable by wrapping the same array, so
 * later changes to the array show through.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.Traversable;

final class ItemList {
    private FillHandler[] items;

    public final Traversable<FillHandler> asTraversable() {
        return (Traversable) Predef$.MODULE$.wrapRefArray((Object[]) this.items);
    }

    public ItemList(FillHandler[] items) {
        this.items = items;
    }
}
