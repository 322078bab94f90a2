/*
 * A Scala callback that records tag occurrences. Each boxed position it receives is reduced by the
 * shared IntRef offset's current value and added with the tag name to the positions list. Example:
 * position 40 with offset 12 records 28.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.IntRef;

final class TagPositionCollector extends AbstractFunction1<Integer, Object> implements Serializable
{
    private final ArrayList positions;

    private final String tagName;

    private final IntRef offset;

    @Override
    public final Object apply(Object input)
    {
        Integer pos = (Integer) input;
        return positions.add(new ITemplater.TagPosition(tagName, Predef$.MODULE$.Integer2int(pos) - offset.elem));
    }

    public TagPositionCollector(ArrayList positions, String tagName, IntRef offset)
    {
        this.positions = positions;
        this.tagName = tagName;
        this.offset = offset;
    }
}
