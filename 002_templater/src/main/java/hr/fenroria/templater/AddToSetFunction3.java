/*
 * The same set-adding Scala function; TemplateBinder passes it over the missing tag names to add
 * them to that same consumed group set.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AddToSetFunction3 extends AbstractFunction1<String, Object> implements Serializable
{
    private final LinkedHashSet set;
    
    public AddToSetFunction3(final LinkedHashSet set) {
        this.set = set;
    }
    
    @Override
    public final Object apply(final String g) {
        return BoxesRunTime.boxToBoolean(set.add(g));
    }
}
