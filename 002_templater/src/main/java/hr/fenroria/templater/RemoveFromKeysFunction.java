/*
 * Scala function applied to each name by foreach: it removes the name from the shared key set and
 * returns, boxed, whether the set held it.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RemoveFromKeysFunction extends AbstractFunction1<String, Object> implements Serializable {
    private final LinkedHashSet keys;

    @Override
    public final Object apply(String name) {
        return BoxesRunTime.boxToBoolean(keys.remove(name));
    }

    RemoveFromKeysFunction(LinkedHashSet keys) {
        super();
        this.keys = keys;
    }
}
