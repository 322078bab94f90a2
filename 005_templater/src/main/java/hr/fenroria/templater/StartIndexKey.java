/*
 * Key function that returns a template cell's state index as a boxed integer; TableRegistrar
 * passes it to minBy to find the first row.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class StartIndexKey extends AbstractFunction1<TemplateCell, Object> implements Serializable
{
  @Override
  public final Object apply(TemplateCell a) {
    return BoxesRunTime.boxToInteger(a.cellState.getIndex());
  }

  public StartIndexKey() {}
}
