/*
 * Wraps context.captured.outer.mapper.map as a Scala String-to-String function, so each name is
 * passed straight to the mapper; a null context throws NullPointerException at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final  class ReferenceMapper extends AbstractFunction1<String, String>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    final String name = (String)v1;
    return context.captured.outer.mapper.map(name);
  }

  public ReferenceMapper(ReferenceContext context) {
    if (context == null) {
      throw new NullPointerException();
    } else {
    this.context = context;
    }
  }
  private final ReferenceContext context;
}
