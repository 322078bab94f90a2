/*
 * Pairs a column DOM element with an integer index as a tuple, with product accessors and with
 * equality and hashing over both fields.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ColumnInfo implements Tuple, Function1 {
   final Element element;
   final int index;

   @Override
   public final ScalaIterator<Object> productIterator() {
      return ScalaRunTime$.typedProductIterator$(this);
   }

   @Override
   public final String productPrefix() {
      return "ColInfo";
   }

   @Override
   public final int productArity() {
      return 2;
   }

   /**
    * Position 0 gives the element and 1 the index; any other position throws
    * IndexOutOfBoundsException carrying the position as text.
    */
   @Override
   public final Object productElement(final int n) {
      Object value;
      switch (n) {
         case 0:
            value = this.element;
            break;
         case 1:
            value = this.index;
            break;
         default:
            throw new IndexOutOfBoundsException(Integer.toString(n));
      }

      return value;
   }

   @Override
   public final boolean canEqual(final Object other) {
      return other instanceof ColumnInfo;
   }

   @Override
   public final int hashCode() {
      // Mixes the element's hash and then the index into a fixed seed, and finalizes with arity 2,
      // so equal pairs hash alike.
      int hash = -889275714;
      hash = Statics.mix(hash, Statics.anyHash(this.element));
      hash = Statics.mix(hash, this.index);
      return Statics.finalizeHash(hash, 2);
   }

   @Override
   public final String toString() {
      return ScalaRunTime$._toString(this);
   }

   /**
    * The same instance is always equal; otherwise both elements must be null or equal by
    * Element.equals, the indexes must match, and the other side's canEqual must accept this one.
    */
   @Override
   public final boolean equals(final Object other) {
      boolean result;
      if (this != other) {
         compare: {
            boolean sameType;
            if (other instanceof ColumnInfo) {
               sameType = true;
            } else {
               sameType = false;
            }

            if (sameType) {
               mismatch: {
                  ColumnInfo that = (ColumnInfo)other;
                  Element element = this.element;
                  Element thatElement = that.element;
                  if (element == null) {
                     if (thatElement != null) {
                        break mismatch;
                     }
                  } else if (!element.equals(thatElement)) {
                     break mismatch;
                  }

                  if (this.index == that.index && that.canEqual(this)) {
                     result = true;
                     break compare;
                  }
               }
            }

            result = false;
         }

         if (!result) {
            return false;
         }
      }

      return true;
   }

   /**
    * The outer templater is checked but never stored; a null one raises a NullPointerException
    * after both fields are assigned.
    */
   public ColumnInfo(final SheetTemplater $outer, final Element element, final int index) {
      this.element = element;
      this.index = index;
      if ($outer == null) {
         throw null;
      }
   }
}
