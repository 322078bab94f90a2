/*
 * Predicate that keeps only public fields when member indexes are built; static fields pass too,
 * so their values are read like instance ones.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PublicFieldFilter extends AbstractFunction1<Field, Object> implements Serializable {

  @Override
  public final Object apply(Field field) {
    return BoxesRunTime.boxToBoolean(Modifier.isPublic(field.getModifiers()));
  }

}
