/*
 * Stores a Settings, an array of two-argument filters, TemplateOptions and an integer mode, and
 * defines FactoryResult, an inner product-style pair of an ITemplater and an OutputStream factory.
 * FactoryResult reports its name, arity and elements by index, and hands iteration, hashing and
 * string form to ArrayOps2 helpers. Equality compares both fields null-safely and also requires
 * the same enclosing TemplateFactory.
 */
package hr.fenroria.templater;

import java.io.OutputStream;

final class TemplateFactory {
    final Settings templater;
    final Transformer2<Object, Object>[] filters;
    final TemplateOptions options;
    final int mode;

    public TemplateFactory(Settings templater, Transformer2<Object, Object>[] filters, TemplateOptions options, int mode) {
        this.templater = templater;
        this.filters = filters;
        this.options = options;
        this.mode = mode;
    }

    /**
     * Pairs one ITemplater with one OutputStream factory; elements are numbered 0 for the
     * templater and 1 for the output.
     */
    public final class FactoryResult implements Tuple, Mapper {
        final ITemplater templater;
        final StreamFactory<OutputStream> output;
        private TemplateFactory owner;

        @Override
        public final String productPrefix() {
            return "FactoryResult";
        }

        @Override
        public final int productArity() {
            return 2;
        }

        @Override
        public final Object productElement(int i) {
            switch (i) {
                case 0:
                    return templater;
                case 1:
                    return output;
                default:
                    // Any other index throws, with the index as the message.
                    throw new IndexOutOfBoundsException(Integer.valueOf(i).toString());
            }
        }

        @Override
        public final Cursor<Object> productIterator() {
            ArrayOps2 ops = ArrayOps2.MODULE$;
            return ArrayOps2.productIterator(this);
        }

        @Override
        public final boolean canEqual(Object o) {
            return o instanceof FactoryResult;
        }

        @Override
        public final int hashCode() {
            ArrayOps2 ops = ArrayOps2.MODULE$;
            return ArrayOps2.productHashCode(this);
        }

        @Override
        public final String toString() {
            ArrayOps2 ops = ArrayOps2.MODULE$;
            return ArrayOps2.productString(this);
        }

        @Override
        public final boolean equals(Object other) {
            // The same reference is equal at once; otherwise the other value must be a
            // FactoryResult created by this same factory.
            if (this != other) {
                int sameOwner;
                if (other instanceof FactoryResult && ((FactoryResult) other).owner == owner) {
                    sameOwner = 1;
                } else {
                    sameOwner = 0;
                }
                if (sameOwner != 0) {
                    FactoryResult that = (FactoryResult) other;
                    ITemplater thisTemplater = templater;
                    ITemplater thatTemplater = that.templater;
                    int fieldsEqual;
                    // Each field is compared with equals, and null matches only null.
                    if (thisTemplater == null ? thatTemplater == null : thisTemplater.equals(thatTemplater)) {
                        StreamFactory<OutputStream> thisOutput = this.output;
                        StreamFactory<OutputStream> thatOutput = that.output;
                        // The check on this always holds, so the result rests on both field
                        // comparisons.
                        if ((thisOutput == null ? thatOutput == null : thisOutput.equals(thatOutput)) && this instanceof FactoryResult) {
                            fieldsEqual = 1;
                        } else {
                            fieldsEqual = 0;
                        }
                    } else {
                        fieldsEqual = 0;
                    }
                    if (fieldsEqual != 0) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public FactoryResult(ITemplater templater, StreamFactory<OutputStream> output) {
            this.templater = templater;
            this.output = output;
            // throw null raises a NullPointerException when there is no enclosing factory
            // instance.
            if (TemplateFactory.this == null) {
                throw null;
            }
            // Keeping the owner lets equals tell apart results of different factories whose fields
            // are equal.
            owner = TemplateFactory.this;
        }
    }
}
