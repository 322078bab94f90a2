/*
 * Float-consuming function that writes each float it is given into the FloatRef passed at
 * construction. Whoever shares that ref reads the latest value.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1$mcVF$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.FloatRef;

final class FloatRefSetterFour extends AbstractFunction1$mcVF$sp implements Serializable {
    private FloatRef right;

    public final void apply(float value) {
        this.apply$mcVF$sp(value);
    }

    /**
     * The boxed apply unboxes its argument and ends up here, so the boxed and unboxed calls write
     * the same cell.
     */
    public final void apply$mcVF$sp(float value) {
        this.right.elem = value;
    }

    @Override
    public final BoxedUnit apply(Object v1) {
        this.apply(BoxesRunTime.unboxToFloat(v1));
        return BoxedUnit.UNIT;
    }

    public FloatRefSetterFour(FloatRef right) {
        this.right = right;
    }
}
