/*
 * Deferred action that commits the captured TrackedRef when run. The generic apply and the
 * specialised Unit entry both end in commit, so either path has the same effect.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

final class Runner extends AbstractFunction0$mcV$sp implements Serializable {
    private RefTracker.TrackedRef action;

    public final void runAction() {
        this.action.commit();
    }

    @Override
    public final void apply$mcV$sp() {
        this.action.commit();
    }

    @Override
    public final Object apply() {
        runAction();
        return BoxedUnit.UNIT;
    }

    public Runner(RefTracker.TrackedRef action) {
        this.action = action;
    }
}
