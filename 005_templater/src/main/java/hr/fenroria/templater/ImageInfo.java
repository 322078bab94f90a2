/*
 * Immutable record of an image: its bytes, pixel size, format name and DPI on each axis, written
 * as a six-field Scala Product. Equality, hashing and toString cover all six fields in the order
 * they are declared.
 */
package hr.fenroria.templater;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

final class ImageInfo implements Product, Serializable {
    /**
     * The array passed in is stored as is, so changes the caller makes later are visible through
     * this field.
     */
    public final byte[] data;
    public final int width;
    public final int height;
    public final String format;
    public final double dpiX;
    public final double dpiY;

    public final String productPrefix() {
        return "ImageInfo";
    }

    public final int productArity() {
        return 6;
    }

    public final Object productElement(final int index) {
        switch (index) {
            case 0:
                return data;
            case 1:
                return BoxesRunTime.boxToInteger(width);
            case 2:
                return BoxesRunTime.boxToInteger(height);
            case 3:
                return format;
            case 4:
                return BoxesRunTime.boxToDouble(dpiX);
            case 5:
                return BoxesRunTime.boxToDouble(dpiY);
            default:
                // Indices 0 to 5 map to the fields in declaration order, and any other index
                // throws.
                throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        }
    }

    public final Iterator<Object> productIterator() {
        return (Iterator<Object>)ScalaRunTime$.MODULE$.typedProductIterator((Product)this);
    }

    public final boolean canEqual(final Object that) {
        return that instanceof ImageInfo;
    }

    @Override
    public final int hashCode() {
        // Mixes the fields in declaration order, starting from the fixed product seed, and
        // finishes with arity 6.
        return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714, Statics.anyHash(data)), width), height), Statics.anyHash(format)), Statics.doubleHash(dpiX)), Statics.doubleHash(dpiY)), 6);
    }

    @Override
    public final String toString() {
        // The text has the form ImageInfo(...) with the six elements in order.
        return ScalaRunTime$.MODULE$._toString((Product)this);
    }

    @Override
    public final boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof ImageInfo) {
            final ImageInfo other = (ImageInfo) that;
            // the image bytes are compared by reference
            return data == other.data && width == other.width && height == other.height
                    && (format == null ? other.format == null : format.equals(other.format))
                    && dpiX == other.dpiX && dpiY == other.dpiY && other.canEqual(this);
        }
        return false;
    }

    /**
     * None of the arguments are checked, so a null array or format is stored as given.
     */
    public ImageInfo(final byte[] data, final int width, final int height, final String format, final double dpiX, final double dpiY) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        Product$class.$init$((Product)this);
    }
}
