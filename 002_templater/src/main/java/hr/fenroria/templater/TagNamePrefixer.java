/*
 * Builds a flattened tag name by appending a column label straight after tname$2 with nothing in
 * between, so "t" and "ID" give "tID", and an empty tname$2 leaves the label as it is.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TagNamePrefixer extends AbstractFunction1<String, String> implements Serializable
{
    private final String tname$2;

    @Override
    public final String apply(String v1)
    {
        String s = v1;return new scala.collection.mutable.StringBuilder().append((Object)tname$2).append((Object)s).toString();
    }

    public TagNamePrefixer(String tname$2)
    {
        super();
        this.tname$2 = tname$2;
    }
}
