/*
 * Holds one shared do-nothing Function0, built once during static initialization and reachable
 * through instance.
 */
package hr.fenroria.templater;

import scala.Function0;
import scala.runtime.BoxedUnit;

final class NoOpHolder {
    public static NoOpHolder instance;
    public final Function0<BoxedUnit> noOp;

    static {
        new NoOpHolder();
    }

    private NoOpHolder() {
        instance = this;
        noOp = new ObservedElement.NoOpAction();
    }
}
