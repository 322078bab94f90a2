/*
 * Immutable record of a DOM element, a starting column and a span, with structural equality,
 * hashing and toString through the Scala Product contract. The three fields are exposed in the
 * fixed order element, column, span, and ScalaRunTime uses that order to print them and iterate
 * over them. The owning RangeTextBuilder must be non-null but takes no part in equality.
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
    /**
     * Enclosing builder: stored only, never read in this class, and left out of equals and
     * hashCode.
     */
    private RangeTextBuilder owner;
    final Element element;
    final int column;
    /**
     * Number of columns covered; compared by value in equals and mixed into the hash after column.
     */
    final int span;

    @Override
    public final String productPrefix() {
        return "ColInfo";
    }

    @Override
    public final int productArity() {
        return 3;
    }

    @Override
    public final Object productElement(int index) {
        // Index 0 is the element, 1 the column and 2 the span; ints are boxed because Product
        // returns Object, and any other index throws IndexOutOfBoundsException.
        switch (index) {
            case 0:
                return this.element;
            case 1:
                return BoxesRunTime.boxToInteger(this.column);
            case 2:
                return BoxesRunTime.boxToInteger(this.span);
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
        return other instanceof ColInfo;
    }

    @Override
    public final int hashCode() {
        // Seed, element hash, column and span are mixed in that order and finalized with arity 3,
        // matching the fields that equals compares.
        return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(-889275714, Statics.anyHash(this.element)), this.column), this.span), 3);
    }

    @Override
    public final String toString() {
        return ScalaRunTime$.MODULE$._toString(this);
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            int i;
            if (other instanceof ColInfo) {
                i = 1;
            } else {
                i = 0;
            }
            if (i != 0) {
                boolean z;
                ColInfo colInfo = (ColInfo) other;
                Element element = this.element;
                Element element2 = colInfo.element;
                // Element equality is null-safe; column and span must match exactly, and the other
                // object's canEqual must also accept this one.
                z = (element == null ? element2 == null : element.equals(element2))
                        && this.column == colInfo.column && this.span == colInfo.span && colInfo.canEqual(this);
                if (z) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public ColInfo(RangeTextBuilder outer, Element element, int column, int span) {
        this.element = element;
        this.column = column;
        this.span = span;
        // throw null raises NullPointerException before the Product initializer runs.
        if (outer == null) {
            throw null;
        }
        this.owner = outer;
        Product$class.$init$(this);
    }
}
