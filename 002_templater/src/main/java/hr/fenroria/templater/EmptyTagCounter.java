/*
 * Called by ResultSetBinder.fill for every active tag after a bufferless run; it passes each tag
 * with an empty string to FlagChecker.count and returns the boxed count.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class EmptyTagCounter extends AbstractFunction1<String, Object> implements Serializable
{
    private final ITemplater tf$1;

    @Override
    public final Object apply(String v1)
    {
        String tm = (String)v1;return BoxesRunTime.boxToInteger(FlagChecker.count(tf$1, tm, ""));
    }

    public EmptyTagCounter(ITemplater tf$1)
    {
        super();
        this.tf$1 = tf$1;
    }
}
