package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

/** Maps an array instance to its length or "-1" if it's null. */
final class ArrayLengthMapper extends AbstractFunction1<Object, Object> implements Serializable {
    /**
     * Maps an array to its length, or -1 for a null array.
     */
    public ArrayLengthMapper() {
    }

    @Override
    public final Object apply(Object array) {
        // The -1 for null lets an empty array, with length 0, be told apart from a missing one.
        return BoxesRunTime.boxToInteger(array == null ? -1 : ScalaRunTime$.MODULE$.array_length(array));
    }
}
