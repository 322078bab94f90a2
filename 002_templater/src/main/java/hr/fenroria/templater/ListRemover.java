/*
 * Removes the first element equal to the given item from the shared list and returns whether one
 * was found; duplicates need one call each.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ListRemover extends AbstractFunction1<Object, Object> implements Serializable {
    private final ArrayList items;

    public ListRemover(ArrayList arrayList) {
        this.items = arrayList;
    }

    @Override
    public final Object apply(Object item) {
        return BoxesRunTime.boxToBoolean(this.items.remove(item));
    }
}
