/*
 * An immutable record of image bytes, pixel width and height, a format string, and horizontal and
 * vertical DPI. It offers tuple-style indexed access in that order and value equality. Sequences
 * builds toString and productIterator from productElement and productArity, so the index order and
 * the arity 6 must change together.
 */
package hr.fenroria.templater;

final class ImageInfo implements Tuple, Mapper
{
    /**
     * The array is stored and returned as given, without copying, so every holder shares the same
     * bytes.
     */
    public final byte[] data;
    public final int width;
    public final int height;
    public final String format;
    public final double horizontalDpi;
    public final double verticalDpi;

    @Override
    public final String productPrefix() {
        return "ImageInfo";
    }

    @Override
    public final int productArity() {
        return 6;
    }

    @Override
    public final Object productElement(final int n) {
        switch (n) {
            default: {
                // Indices outside 0 to 5 throw with the index as the message. Width and height
                // come back boxed as Integer, and the DPI values as Double.
                throw new IndexOutOfBoundsException(Integer.valueOf(n).toString());
            }
            case 5: {
                return this.verticalDpi;
            }
            case 4: {
                return this.horizontalDpi;
            }
            case 3: {
                return this.format;
            }
            case 2: {
                return this.height;
            }
            case 1: {
                return this.width;
            }
            case 0: {
                return this.data;
            }
        }
    }

    @Override
    public final ProductIterator<Object> productIterator() {
        final Sequences instance = Sequences.INSTANCE;
        return Sequences.productIterator(this);
    }

    @Override
    public final boolean canEqual(final Object o) {
        return o instanceof ImageInfo;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in index order, passing data and format through hashValue and using the
        // ints directly, then finalizes with the count 6.
        int n = -889275714;
        n = DefaultUnprocessedHandler.combineHash(n, DefaultUnprocessedHandler.hashValue(this.data));
        n = DefaultUnprocessedHandler.combineHash(n, this.width);
        n = DefaultUnprocessedHandler.combineHash(n, this.height);
        n = DefaultUnprocessedHandler.combineHash(n, DefaultUnprocessedHandler.hashValue(this.format));
        n = DefaultUnprocessedHandler.combineHash(n, DefaultUnprocessedHandler.hashDouble(this.horizontalDpi));
        n = DefaultUnprocessedHandler.combineHash(n, DefaultUnprocessedHandler.hashDouble(this.verticalDpi));
        return DefaultUnprocessedHandler.finalizeHash(n, 6);
    }

    @Override
    public final String toString() {
        final Sequences instance = Sequences.INSTANCE;
        return Sequences.productToString(this);
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b;
        if (this != o) {
            if (o instanceof ImageInfo) {
                final ImageInfo imageInfo = (ImageInfo)o;
                // data is compared by reference, so two instances holding equal but distinct
                // arrays are unequal. format is compared null-safely, and the doubles are compared
                // with ==, so a NaN DPI never matches.
                if (this.data == imageInfo.data && this.width == imageInfo.width && this.height == imageInfo.height && ((this.format == null) ? (imageInfo.format == null) : this.format.equals(imageInfo.format)) && this.horizontalDpi == imageInfo.horizontalDpi && this.verticalDpi == imageInfo.verticalDpi && this instanceof ImageInfo) {
                    final boolean b2 = true;
                    b = b2;
                }
                else {
                    b = false;
                }
            }
            else {
                b = false;
            }
        }
        else {
            b = true;
        }
        return b;
    }

    public ImageInfo(final byte[] data, final int width, final int height, final String format, final double horizontalDpi, final double verticalDpi) {
        super();
        // Values are stored as passed with no range or null checks; for example, a width of 0 or a
        // null format is accepted.
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        this.horizontalDpi = horizontalDpi;
        this.verticalDpi = verticalDpi;
    }
}
