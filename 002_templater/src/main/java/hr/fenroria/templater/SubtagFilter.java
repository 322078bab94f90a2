/*
 * Keeps templater tags that start with tname$2 and are strictly longer; no separator is required,
 * so with tname$2 "a" both "a.b" and "ab" pass and "a" fails.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SubtagFilter extends AbstractFunction1<String, Object> implements Serializable
{
    private final String tname$2;

    @Override
    public final Object apply(String v1)
    {
        String bt = v1;
        return BoxesRunTime.boxToBoolean((bt.startsWith(tname$2)) && (bt.length() > tname$2.length()));
    }

    public SubtagFilter(String tname$2)
    {
        super();
        this.tname$2 = tname$2;
    }
}
