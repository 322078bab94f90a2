/*
 * Immutable pair of horizontal and vertical DPI values, written as a Scala case-class-style
 * Product. Its prefix, arity, element access, hash, toString and equals all use the two doubles in
 * order.
 */
package hr.fenroria.templater;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

final class DpiInfo implements Product, Serializable {
    final double horizontal;
    final double vertical;

    public final String productPrefix() {
        return "DpiInfo";
    }

    public final int productArity() {
        return 2;
    }

    public final Object productElement(final int index) {
        switch (index) {
            case 0:
                return BoxesRunTime.boxToDouble(horizontal);
            case 1:
                return BoxesRunTime.boxToDouble(vertical);
            default:
                // Any index other than 0 or 1 throws, with the index as the message.
                throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        }
    }

    public final Iterator<Object> productIterator() {
        return ScalaRunTime$.MODULE$.typedProductIterator((Product)this);
    }

    public final boolean canEqual(final Object that) {
        return that instanceof DpiInfo;
    }

    @Override
    public final int hashCode() {
        // Starts from the fixed product seed, mixes in the hashes of horizontal and then vertical,
        // and finishes with arity 2.
        return Statics.finalizeHash(Statics.mix(Statics.mix(-889275714, Statics.doubleHash(horizontal)), Statics.doubleHash(vertical)), 2);
    }

    @Override
    public final String toString() {
        return ScalaRunTime$.MODULE$._toString((Product)this);
    }

    @Override
    public final boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof DpiInfo) {
            final DpiInfo other = (DpiInfo) that;
            // Doubles are compared with ==, so an instance holding NaN is not equal to a copy of
            // itself; only the identity check above catches that case.
            return horizontal == other.horizontal && vertical == other.vertical && other.canEqual(this);
        }
        return false;
    }

    public DpiInfo(final double horizontal, final double vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        // Runs the Product trait's initializer after the fields are assigned.
        Product$class.$init$((Product)this);
    }
}
