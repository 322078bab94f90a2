/*
 * Immutable record that pairs a DOM element, one of its attributes and a column number, and gives
 * it structural equality, hashing and a readable toString through the Scala Product contract.
 * productArity, productElement and productIterator expose the three fields in a fixed order
 * (element, attribute, column). ScalaRunTime builds toString and the iterator from that order, and
 * equals and hashCode use the same three fields.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

final class AttrColInfo implements Product, Serializable {
    /**
     * Enclosing builder, checked for null at construction but never read here and left out of
     * equals and hashCode, so records from different builders with equal fields compare equal.
     */
    private RangeTextBuilder owner;
    final Element element;
    final Attr attribute;
    final int column;

    @Override
    public final String productPrefix() {
        // Because of this prefix, toString prints ColInfo(element,attribute,column), the same
        // prefix the ColInfo record uses.
        return "ColInfo";
    }

    @Override
    public final int productArity() {
        return 3;
    }

    @Override
    public final Object productElement(int index) {
        // The index order must match productArity; any index outside 0 to 2 throws
        // IndexOutOfBoundsException with the index as its message.
        switch (index) {
            case 0:
                return this.element;
            case 1:
                return this.attribute;
            case 2:
                return BoxesRunTime.boxToInteger(this.column);
            default:
                throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        }
    }

    @Override
    public final Iterator<Object> productIterator() {
        return ScalaRunTime$.MODULE$.typedProductIterator(this);
    }

    @Override
    public final boolean canEqual(Object other) {
        return other instanceof AttrColInfo;
    }

    @Override
    public final int hashCode() {
        // Mixes the element hash, the attribute hash and the raw column into a fixed seed, then
        // finalizes with the arity 3, so records that are equal by equals also hash equal.
        return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(-889275714, Statics.anyHash(this.element)), Statics.anyHash(this.attribute)), this.column), 3);
    }

    @Override
    public final String toString() {
        return ScalaRunTime$.MODULE$._toString(this);
    }

    @Override
    public final boolean equals(Object other) {
        // An identity match returns true at once; otherwise the type check and the field
        // comparisons follow.
        if (this != other) {
            int i;
            if (other instanceof AttrColInfo) {
                i = 1;
            } else {
                i = 0;
            }
            if (i != 0) {
                boolean z;
                AttrColInfo attrColInfo = (AttrColInfo) other;
                Element element = this.element;
                Element element2 = attrColInfo.element;
                // Null-safe: two null elements count as equal, and a null on only one side makes
                // the records unequal.
                if (element == null ? element2 == null : element.equals(element2)) {
                    Attr attr = this.attribute;
                    Attr attr2 = attrColInfo.attribute;
                    if ((attr == null ? attr2 == null : attr.equals(attr2)) && this.column == attrColInfo.column
                            && attrColInfo.canEqual(this)) {
                        z = true;
                    } else {
                        z = false;
                    }
                } else {
                    z = false;
                }
                if (z) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public AttrColInfo(RangeTextBuilder outer, Element element, Attr attribute, int column) {
        this.element = element;
        this.attribute = attribute;
        this.column = column;
        // throw null raises NullPointerException, so a missing builder stops construction after
        // the fields are set but before the Product initializer runs.
        if (outer == null) {
            throw null;
        }
        this.owner = outer;
        Product$class.$init$(this);
    }
}
