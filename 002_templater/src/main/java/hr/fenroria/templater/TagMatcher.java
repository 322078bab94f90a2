/*
 * Pairs one collected tag ft$1 with a flattened column name tcfg for ActiveTagFilter. It is true
 * on exact equality, or when the tag extends tcfg by the engine's tagStartChar; with tcfg "a" and
 * tagStartChar '.', "a" and "a.b" match but "ab" does not.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TagMatcher extends AbstractFunction1<String, Object> implements Serializable
{
    private final ActiveTagFilter $outer;
    private final String ft$1;

    @Override
    public final Object apply(Object v1)
    {
        String tcfg = (String)v1;String str2 = tcfg;String str1 = ft$1;return BoxesRunTime.boxToBoolean((str1 == null ? str2 == null : str1.equals(str2)) ||
        ((ft$1.length() > tcfg.length()) && (ft$1.charAt(tcfg.length()) == $outer.$outer.engine.tagStartChar) && (ft$1.startsWith(tcfg))));
    }

    public TagMatcher(ActiveTagFilter $outer, String ft$1)
    {
        super();
        this.$outer = $outer;
        this.ft$1 = ft$1;
    }
}
