/*
 * Turns one element of an array into text. The boxed integer argument is an index into the array
 * held in the first slot of row$1, and a null element becomes the empty string.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class ArrayElementStringifier extends AbstractFunction1<Object, String> implements Serializable
{
    private final Object[] row$1;

    @Override
    public final String apply(Object v1) {
        Object value;
        String string;
        int index = BoxesRunTime.unboxToInt(v1);
        if((value = ScalaRunTime$.MODULE$.array_apply(this.row$1[0], index)) != null) {
            None$ none = None$.MODULE$;
            // None is matched before toString is called, so an absent Option prints as empty and
            // not as the text None.
            if(value != null && value.equals(none))
                string = "";
            else
                string = value.toString();
        } else {
            string = "";
        }
        return string;
    }

    public ArrayElementStringifier(Object[] row$1) {
        this.row$1 = row$1;
    }
}
