/*
 * Predicate used by ResultSetBinder.fill to keep a collected tag when at least one flattened
 * column name in flattennames$1 matches it, with TagMatcher deciding each pair.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ActiveTagFilter extends AbstractFunction1<String, Object> implements Serializable
{
    public final ResultSetBinder $outer;
    private final String[] flattennames$1;

    @Override
    public final Object apply(Object v1)
    {
        // exists stops at the first match, and an empty flattennames$1 gives false.
        String ft = (String)v1;return BoxesRunTime.boxToBoolean(Predef$.MODULE$.refArrayOps((Object[])flattennames$1).exists(new TagMatcher(this, ft)));
    }

    public ActiveTagFilter(ResultSetBinder $outer, String[] flattennames$1)
    {
        super();
        this.$outer = $outer;
        this.flattennames$1 = flattennames$1;
    }
}
