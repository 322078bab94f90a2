/*
 * Immutable pair of a column XML element and an integer max that implements Scala's Product, so it
 * behaves like a case class. Positional access, equality, hashing and printing all cover exactly
 * these two fields. The owning RangeSet must be non-null but is not stored.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

final class ColInfo implements Product, Serializable {
    final Element element;
    final int max;

    public final String productPrefix() {
        return "ColInfo";
    }

    public final int productArity() {
        return 2;
    }

    public final Object productElement(int index) {
        switch (index) {
            case 0:
                return element;
            case 1:
                return BoxesRunTime.boxToInteger(max);
            default:
                // Any index other than 0 or 1 is reported as the exception message.
                throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        }
    }

    public final Iterator<Object> productIterator() {
        return ScalaRunTime$.MODULE$.typedProductIterator(this);
    }

    public final boolean canEqual(Object other) {
        return other instanceof ColInfo;
    }

    @Override
    public final int hashCode() {
        // Mixes the element's hash and then max into a fixed seed and finalizes with arity 2, so
        // equal pairs always hash equally.
        return Statics.finalizeHash(Statics.mix(Statics.mix(-889275714, Statics.anyHash(element)), max), 2);
    }

    @Override
    public final String toString() {
        return ScalaRunTime$.MODULE$._toString(this);
    }

    @Override
    public final boolean equals(Object other) {
        // Identity returns true at once; otherwise both fields must match and the other object
        // must accept this one through canEqual.
        if (this != other) {
            int i;
            if (other instanceof ColInfo) {
                i = 1;
            } else {
                i = 0;
            }
            if (i != 0) {
                ColInfo colInfo = (ColInfo) other;
                Element element = this.element;
                Element element2 = colInfo.element;
                if (((element == null ? element2 == null : element.equals(element2))
                        && max == colInfo.max
                        && colInfo.canEqual(this) ? 1 : 0) != 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public ColInfo(RangeSet owner, Element element, int max) {
        this.element = element;
        this.max = max;
        // The fields are assigned before this check, but a null owner still aborts construction
        // with NullPointerException.
        if (owner == null) {
            throw new NullPointerException();
        }
        Product$class.$init$(this);
    }
}
