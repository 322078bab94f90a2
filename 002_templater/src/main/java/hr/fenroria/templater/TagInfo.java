/*
 * Immutable Scala Product holding one tag's name, marker character, position, open and close tag
 * text, and attribute array. productArity, productElement and productIterator expose the six
 * fields in constructor order, which also drives toString, and equals and hashCode combine the
 * same six fields.
 */
package hr.fenroria.templater;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

final class TagInfo implements Product, Serializable
{
    public final String name;
    public final char marker;
    public final int position;
    public final String openTag;
    public final String closeTag;
    public final String[] attributes;

    public final String productPrefix()
    {
        return "TagInfo";
    }

    public final int productArity()
    {
        return 6;
    }

    public final Object productElement(int index)
    {
        // Indexes follow constructor order, marker and position are boxed, and any index outside 0
        // to 5 throws IndexOutOfBoundsException with the index as its message.
        switch (index)
        {
            case 0:
                return name;
            case 1:
                return BoxesRunTime.boxToCharacter(marker);
            case 2:
                return BoxesRunTime.boxToInteger(position);
            case 3:
                return openTag;
            case 4:
                return closeTag;
            case 5:
                return attributes;
            default:
                throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        }
    }

    public final Iterator<Object> productIterator()
    {
        // Walks productElement from 0 to productArity - 1, so the arity must stay in step with the
        // switch.
        return ScalaRunTime$.MODULE$.typedProductIterator(this);
    }

    public final boolean canEqual(Object other)
    {
        return other instanceof TagInfo;
    }

    @Override
    public final int hashCode()
    {
        // Mixes the six fields into the seed in constructor order, chars and ints directly and
        // objects through anyHash, then finalizes with the arity 6.
        return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714,
            Statics.anyHash(name)), marker), position), Statics.anyHash(openTag)), Statics.anyHash(closeTag)), Statics.anyHash(attributes)), 6);
    }

    @Override
    public final String toString()
    {
        // Renders productPrefix followed by the six elements in parentheses.
        return ScalaRunTime$.MODULE$._toString(this);
    }

    @Override
    public final boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other instanceof TagInfo)
        {
            // Strings compare null-safely with equals, and marker and position compare with ==.
            TagInfo info = (TagInfo)other;
            // attributes are compared by reference
            return (name == null ? info.name == null : name.equals(info.name))
                && marker == info.marker
                && position == info.position
                && (openTag == null ? info.openTag == null : openTag.equals(info.openTag))
                && (closeTag == null ? info.closeTag == null : closeTag.equals(info.closeTag))
                && attributes == info.attributes;
        }
        return false;
    }

    public TagInfo(String name, char marker, int position, String openTag, String closeTag, String[] attributes)
    {
        this.name = name;
        this.marker = marker;
        this.position = position;
        this.openTag = openTag;
        this.closeTag = closeTag;
        this.attributes = attributes;
        // Runs the Product initializer after every field is assigned.
        Product$class.$init$(this);
    }
}
