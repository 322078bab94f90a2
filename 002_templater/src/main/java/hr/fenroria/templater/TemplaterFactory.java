/*
 * Declares a factory that, given an input stream, an output stream supplier and a string
 * parameter, may produce a FactoryResult pairing a templater with a function from an optional
 * element to an output stream. FactoryResult implements Scala's Product, so hashing and printing
 * go through ScalaRunTime over its two fields.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Function1;
import scala.Option;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

interface TemplaterFactory {

  /**
   * The Option return lets a factory yield None instead of a result.
   */
  Option<TemplaterFactory.FactoryResult> create(final InputStream stream, final Function0<OutputStream> outf, final String param);

  final class FactoryResult implements Product, Serializable
  {
    final ITemplater templater;
    final Function1<Option<Element>, OutputStream> outputFactory;
    /**
     * outer is not a product element, yet equals requires both results to share the same outer
     * factory by reference.
     */
    private TemplaterFactory outer;

    public final String productPrefix() { return "FactoryResult"; }
    public final int productArity() { return 2; }
    /**
     * Index 0 is the templater and 1 the output factory; any other index throws
     * IndexOutOfBoundsException carrying the index as its message.
     */
    public final Object productElement(int index) {
      switch (index) {
        case 0: return this.templater;
        case 1: return this.outputFactory;
        default: throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
      }
    } 
    public final Iterator<Object> productIterator() { return ScalaRunTime$.MODULE$.typedProductIterator(this); } 
    public final boolean canEqual(Object other) { return other instanceof FactoryResult; }

    @Override
    public final int hashCode()
    {
      return ScalaRunTime$.MODULE$._hashCode(this);
    }

    @Override
    public final String toString()
    {
      return ScalaRunTime$.MODULE$._toString(this);
    }

    /**
     * Identical references are equal; otherwise both fields must match by equals, with null
     * matching only null, and canEqual must accept this object.
     */
    @Override
    public final boolean equals(Object other)
    {
      if (this != other) {
        boolean sameOuter;
        if ((other instanceof FactoryResult) && ((TemplaterFactory.FactoryResult)other).outer == this.outer) sameOuter = true; else sameOuter = false;
        if (sameOuter)
        {
          TemplaterFactory.FactoryResult that = (TemplaterFactory.FactoryResult)other;
          ITemplater thisTemplater = this.templater;
          ITemplater thatTemplater = that.templater;
          boolean same;
          if (thisTemplater == null ? thatTemplater == null : thisTemplater.equals(thatTemplater)) {
            Function1 thisFactory = this.outputFactory;
            Function1 thatFactory = that.outputFactory;
            same = (thisFactory == null ? thatFactory == null : ((Object) thisFactory).equals(thatFactory)) && that.canEqual(this);
          } else {
            same = false;
          }
          if (same)
            return true;
        }
        return false;
      }
      return true;
    }

    public FactoryResult(TemplaterFactory outer, ITemplater templater, Function1<Option<Element>, OutputStream> outputFactory) {
      this.templater = templater;
      this.outputFactory = outputFactory;
      this.outer = outer;
      Product$class.$init$(this);
    }
  }
}
