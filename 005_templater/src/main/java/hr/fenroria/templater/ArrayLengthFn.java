/*
 * Works as a Scala function over any JVM array, primitive or reference, because
 * ScalaRunTime.array_length dispatches on the runtime array type.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

// Length of an array value, -1 for null.
final class ArrayLengthFn extends AbstractFunction1<Object, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToInteger(v1 == null ? -1 : ScalaRunTime$.MODULE$.array_length(v1));
    }

    public ArrayLengthFn() {}
}
