/*
 * Wraps context.captured.outer.mapper.map as a Scala String-to-String function over names reached
 * through a NameContext; a null context throws at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final  class NameMapper extends AbstractFunction1<String, String>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    final String name = (String)v1;
    return context.captured.outer.mapper.map(name);
  }

  public NameMapper(NameContext context) {
    if (context == null) {
      throw new NullPointerException();
    } else {
    this.context = context;
    }
  }
  private final NameContext context;
}
