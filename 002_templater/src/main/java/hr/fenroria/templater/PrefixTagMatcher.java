/*
 * Tests one active tag against a flattened column name: the tag must start with the name, be
 * longer than it, and have the binder's separator right after the prefix.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PrefixTagMatcher extends AbstractFunction1<String, Object> implements Serializable
{
    private final MultilevelNameCheck $outer;
    private final String tname$2;

    @Override
    public final Object apply(Object v1)
    {
        // With tname$2 "a" and separator '.', "a.b" passes while "a" and "ab" fail.
        String bt = (String)v1;return BoxesRunTime.boxToBoolean((bt.startsWith(tname$2)) && (bt.length() > tname$2.length()) &&
        (bt.charAt(tname$2.length()) == $outer.$outer.separator));
    }

    public PrefixTagMatcher(MultilevelNameCheck $outer, String tname$2)
    {
        super();
        this.$outer = $outer;
        this.tname$2 = tname$2;
    }
}
