/*
 * Extends WrappedElement with one extra value of any type, passing the element, text, join and
 * both callbacks straight to the superclass.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Function1;
import scala.runtime.BoxedUnit;

final class ValuedPart<T> extends WrappedElement {
  public ValuedPart(Element elem, String text, String join, Function1<String, BoxedUnit> writeFn, Function0<BoxedUnit> cleanFn, T value) {
    super(elem, text, join, writeFn, cleanFn);
    this.value = value;
  }

  public final T value;
}
