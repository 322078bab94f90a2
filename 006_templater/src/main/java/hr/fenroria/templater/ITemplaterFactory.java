/*
 * Declares a factory contract that reads a template from an input stream and, given a supplier of
 * the output stream and an encoding name, may produce a FactoryResult. A FactoryResult pairs a
 * templater with a flush function, and an empty Option means no result was produced. FactoryResult
 * is an immutable two-field value bound to its owning factory. FactoryResult$ builds and takes
 * apart those values for one factory, and the FactoryResult() accessor exposes it. Equality,
 * hashing and string form go through the Scala runtime's Product support, so the element order
 * (templater, then flush) must stay the same in productElement, productElementName and unapply.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Product;
import scala.Some;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.runtime.AbstractFunction2;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

public interface ITemplaterFactory {
	FactoryResult$ FactoryResult();

	/**
	 * The output stream is passed as a Function0, so the stream is only obtained when that
	 * supplier is invoked.
	 */
	Option<FactoryResult> create(InputStream template, Function0<OutputStream> to, String enc);

	static void $init$(ITemplaterFactory $this) {}

	class FactoryResult implements Product, Serializable {

		private final ITemplater templater;
		/**
		 * Maps an optional DOM element to an OutputStream; what happens to the element depends on
		 * the function supplied.
		 */
		private final Function1<Option<Element>, OutputStream> flush;
		public final ITemplaterFactory $outer;

		public FactoryResult(ITemplaterFactory $outer, ITemplater templater, Function1<Option<Element>, OutputStream> flush) {
			this.templater = templater;
			this.flush = flush;
			// A null owner fails fast, because throwing null raises a NullPointerException before
			// the owner is stored.
			if ($outer == null) {
				throw null;
			}
			this.$outer = $outer;
			Product.$init$(this);
		}

		@Override
		public Iterator<String> productElementNames() {
			return Product.productElementNames$(this);
		}

		public ITemplater templater() { return templater; }
		public Function1<Option<Element>, OutputStream> flush() { return flush; }

		/**
		 * The copy keeps the same owning factory, so under equals it matches the original whenever
		 * the two fields also match.
		 */
		public FactoryResult copy(ITemplater templater, Function1<Option<Element>, OutputStream> flush) {
			return new FactoryResult(hr$ngs$templater$ITemplaterFactory$FactoryResult$$$outer(), templater, flush);
		}

		public ITemplater copy$default$1() {
			return templater();
		}

		public Function1<Option<Element>, OutputStream> copy$default$2() {
			return flush();
		}

		@Override
		public String productPrefix() {
			return "FactoryResult";
		}

		@Override
		public int productArity() {
			// Must equal the number of cases in productElement and productElementName, because the
			// runtime hash and toString visit indexes 0 through arity minus one.
			return 2;
		}

		@Override
		public Object productElement(int i) {
			switch (i) {
				case 0:
					return templater();
				case 1:
					return flush();
				default:
					// Any index other than 0 or 1 is reported as out of bounds instead of
					// returning a value.
					return Statics.ioobe(i);
			}
		}

		@Override
		public Iterator<Object> productIterator() {
			return ScalaRunTime$.MODULE$.typedProductIterator(this);
		}

		public boolean canEqual(Object x$1) {
			return x$1 instanceof FactoryResult;
		}

		@Override
		public String productElementName(int i) {
			switch (i) {
				case 0:
					return "templater";
				case 1:
					return "flush";
				default:
					return (String)Statics.ioobe(i);
			}
		}

		@Override
		public int hashCode() {
			return ScalaRunTime$.MODULE$._hashCode(this);
		}

		@Override
		public String toString() {
			return ScalaRunTime$.MODULE$._toString(this);
		}

		@Override
		public boolean equals(Object x$1) {
			if (this != x$1) {
				// results only compare equal when they belong to the same factory
				boolean bl = (x$1 instanceof FactoryResult)
						&& ((FactoryResult)x$1).hr$ngs$templater$ITemplaterFactory$FactoryResult$$$outer()
						== hr$ngs$templater$ITemplaterFactory$FactoryResult$$$outer();
				if (!bl) {
					return false;
				}
				FactoryResult factoryResult = (FactoryResult)x$1;
				ITemplater templater = this.templater();
				ITemplater templater2 = factoryResult.templater();
				// A null field equals only null; otherwise each field's own equals decides.
				if (templater == null ? templater2 == null : templater.equals(templater2)) {
					Function1<Option<Element>, OutputStream> function1 = this.flush();
					Function1<Option<Element>, OutputStream> function2 = factoryResult.flush();
					if (function1 == null ? function2 == null : function1.equals(function2)) {
						// The final canEqual call lets the other object refuse the comparison,
						// which keeps equals symmetric if subclasses narrow it.
						if (factoryResult.canEqual((Object)this)) {
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}

		public ITemplaterFactory hr$ngs$templater$ITemplaterFactory$FactoryResult$$$outer() {
			return $outer;
		}
	}

	class FactoryResult$ extends AbstractFunction2<ITemplater, Function1<Option<Element>, OutputStream>, FactoryResult>
			implements Serializable {

		private final ITemplaterFactory $outer;

		public FactoryResult$(ITemplaterFactory $outer) {
			if ($outer == null) {
				throw null;
			}
			this.$outer = $outer;
		}

		@Override
		public final String toString() {
			return "FactoryResult";
		}

		@Override
		public FactoryResult apply(ITemplater templater, Function1<Option<Element>, OutputStream> flush) {
			return new FactoryResult($outer, templater, flush);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public Option<Tuple2<ITemplater, Function1<Option<Element>, OutputStream>>> unapply(FactoryResult x$0) {
			// A null argument yields None instead of an exception; otherwise both fields come back
			// as a tuple in product order.
			if (x$0 == null) {
				return (Option) None$.MODULE$;
			}
			return new Some<>(new Tuple2<>(x$0.templater(), x$0.flush()));
		}
	}
}
