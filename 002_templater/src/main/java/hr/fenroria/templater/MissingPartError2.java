/*
 * Deferred error: calling it always throws IllegalArgumentException naming the part captured at
 * construction. The message is built only when apply runs.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingPartError2 extends AbstractFunction0<Nothing$> implements Serializable {
    private final String partName;

    @Override
    public final Nothing$ apply() {
        throw new IllegalArgumentException("Unable to find part: " + partName);
    }

    public MissingPartError2(String partName) {
        this.partName = partName;
    }
}
