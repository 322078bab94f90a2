/*
 * Predicate that keeps public methods with no parameters and a non-void return, the getter shape
 * readValue can invoke, which includes methods such as toString and hashCode.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PublicNoArgMethodFilter extends AbstractFunction1<Method, Object> implements
    Serializable {

  @Override
  public final Object apply(Method method) {
    return BoxesRunTime.boxToBoolean(method.getParameterTypes().length == 0
        && Modifier.isPublic(method.getModifiers()) && !method.getReturnType().equals(Void.TYPE));
  }

}
