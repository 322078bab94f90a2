/*
 * Holds one shared Scala Function0 that does nothing and returns BoxedUnit.UNIT, built once when
 * the class loads and reached through INSTANCE.noOp.
 */
package hr.fenroria.templater;

import scala.Function0;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

final class NoOpHolder {

    private NoOpHolder() {
        INSTANCE = this;
        noOp = new AbstractFunction0<BoxedUnit>() {

            public final void applyUnit() {
            }

            @Override
            public final void apply$mcV$sp() {
            }

            @Override
            public final BoxedUnit apply() {
                applyUnit();
                return BoxedUnit.UNIT;
            }
        };
    }

    public static NoOpHolder INSTANCE;

    static {
        new NoOpHolder();
    }

    public final Function0<BoxedUnit> noOp;
}
