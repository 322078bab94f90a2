/*
 * Holds a templater, an array of filter functions, a regex and a resize limit supplied by the
 * caller, and defines a result type pairing an ITemplater with a function that yields an
 * OutputStream. Each FactoryResult records the TemplateFactory that created it, and its Scala
 * Product members feed the runtime's hashCode and toString helpers.
 */
package hr.fenroria.templater;

import java.io.OutputStream;

import scala.Function0;
import scala.Function1;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.util.matching.Regex;

final class TemplateFactory {
    final SignatureVerifier templater;
    final Function1<Object, Object>[] filters;
    final Regex pattern;
    final int resizeLimit;

    public TemplateFactory(SignatureVerifier templater, Function1<Object, Object>[] filters, Regex pattern, int resizeLimit) {
        this.templater = templater;
        this.filters = filters;
        this.pattern = pattern;
        this.resizeLimit = resizeLimit;
    }

    public final class FactoryResult implements Product, Serializable {
        final ITemplater templater;
        final Function0<OutputStream> streamFactory;
        // Enclosing factory; results from different factories are never equal
        private TemplateFactory owner;

        public final String productPrefix() {
            return "FactoryResult";
        }

        /**
         * Index 0 returns templater and 1 returns streamFactory, while any other value, such as 2,
         * throws IndexOutOfBoundsException with that index as its message.
         */
        public final Object productElement(int x$1) {
            switch (x$1) {
                case  0 : return templater;
                case  1 : return streamFactory;
                default: throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object x$1) {
            return x$1 instanceof FactoryResult;
        }

        /**
         * This must stay in step with the cases in productElement, because the runtime iterator,
         * hash and string helpers read elements 0 up to productArity minus one.
         */
        public final int productArity() {
            return 2;
        }

        /**
         * Only the two product elements feed the hash, not owner, so results from different
         * factories may share a hash yet still compare unequal.
         */
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Each field may be null on either side, and canEqual is checked on the other object as
         * well.
         */
        public final boolean equals(Object obj) {
            return this == obj || ((obj instanceof FactoryResult) && ((FactoryResult) obj).owner == owner &&
                    (templater == null ? ((FactoryResult) obj).templater == null : templater.equals(((FactoryResult) obj).templater)) &&
                    (streamFactory == null ? ((FactoryResult) obj).streamFactory == null : streamFactory.equals(((FactoryResult) obj).streamFactory)) &&
                    ((FactoryResult) obj).canEqual(this));
        }

        public FactoryResult(ITemplater templater, Function0<OutputStream> streamFactory) {
            this.templater = templater;
            this.streamFactory = streamFactory;
            this.owner = TemplateFactory.this;
            Product$class.$init$(this);
        }
    }
}
