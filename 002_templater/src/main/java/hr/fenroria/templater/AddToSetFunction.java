/*
 * A serializable Scala one-argument function that adds each string it receives to a shared
 * LinkedHashSet and returns the boxed add result, true only for a new string.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AddToSetFunction extends AbstractFunction1<String, Object> implements Serializable
{
    private final LinkedHashSet set;
    
    public AddToSetFunction(final LinkedHashSet set) {
        this.set = set;
    }
    
    @Override
    public final Object apply(final String g) {
        return BoxesRunTime.boxToBoolean(set.add(g));
    }
}
