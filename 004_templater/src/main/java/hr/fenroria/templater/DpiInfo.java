/*
 * An immutable pair of horizontal and vertical DPI values with tuple-style access: element 0 is
 * horizontal and element 1 is vertical. Equality and hashing cover both doubles. Sequences builds
 * toString and productIterator from productElement and productArity, so those three must stay in
 * step.
 */
package hr.fenroria.templater;

final class DpiInfo implements Tuple, Mapper
{
    final double horizontalDpi;
    final double verticalDpi;

    @Override
    public final String productPrefix() {
        return "DpiInfo";
    }

    @Override
    public final int productArity() {
        return 2;
    }

    @Override
    public final Object productElement(final int n) {
        switch (n) {
            default: {
                // Any index other than 0 or 1 throws with the index as the message; for example,
                // productElement(2) throws IndexOutOfBoundsException with message 2.
                throw new IndexOutOfBoundsException(Integer.valueOf(n).toString());
            }
            case 1: {
                return this.verticalDpi;
            }
            case 0: {
                return this.horizontalDpi;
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
        return o instanceof DpiInfo;
    }

    @Override
    public final int hashCode() {
        // Starts from a fixed seed, folds in the horizontal value and then the vertical one, and
        // finalizes with the arity 2, which matches productArity.
        int n = -889275714;
        n = DefaultUnprocessedHandler.combineHash(n, DefaultUnprocessedHandler.hashDouble(this.horizontalDpi));
        n = DefaultUnprocessedHandler.combineHash(n, DefaultUnprocessedHandler.hashDouble(this.verticalDpi));
        return DefaultUnprocessedHandler.finalizeHash(n, 2);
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
            if (o instanceof DpiInfo) {
                final DpiInfo dpiInfo = (DpiInfo)o;
                // The doubles are compared with ==, so an instance with a NaN field equals only
                // itself, while 0.0 and -0.0 compare equal.
                if (this.horizontalDpi == dpiInfo.horizontalDpi && this.verticalDpi == dpiInfo.verticalDpi && this instanceof DpiInfo) {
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

    public DpiInfo(final double horizontalDpi, final double verticalDpi) {
        super();
        this.horizontalDpi = horizontalDpi;
        this.verticalDpi = verticalDpi;
    }
}
