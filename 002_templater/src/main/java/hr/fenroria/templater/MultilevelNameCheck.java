/*
 * Per-column test in ResultSetBinder.fill: a flattened column name counts as multilevel when some
 * active tag in allnames$2 extends it past the separator, and that routes the column through
 * handleTagWithNested.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MultilevelNameCheck extends AbstractFunction1<String, Object> implements Serializable
{
    public final ResultSetBinder $outer;
    private final String[] allnames$2;

    @Override
    public final Object apply(Object v1)
    {
        String tname = (String)v1;return BoxesRunTime.boxToBoolean(Predef$.MODULE$.refArrayOps((Object[])allnames$2).exists(new PrefixTagMatcher(this, tname)));
    }

    public MultilevelNameCheck(ResultSetBinder $outer, String[] allnames$2)
    {
        super();
        this.$outer = $outer;
        this.allnames$2 = allnames$2;
    }
}
