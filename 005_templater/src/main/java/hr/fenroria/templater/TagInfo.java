/*
 * Immutable value describing one tag: its name, delimiter, position, open and close identifiers
 * and arguments. It implements Scala's Product so generic runtime helpers can walk its six fields
 * by index, and those helpers back toString and the iterator. Equality compares every field by
 * value except arguments, which must be the very same array.
 */
package hr.fenroria.templater;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

/**
 * Represents a template tag.
 * 
 * name - the tag name.
 * delimiter - delimiter character for the tag.
 * position - position of the tag.
 * openTag - open tag identifier.
 * closeTag - close tag identifier.
 * arguments - tag arguments.
 */
final class TagInfo implements Product, Serializable {
    public final String name;
    public final char delimiter;
    public final int position;
    public final String openTag;
    public final String closeTag;
    public final String[] arguments;

    public final String productPrefix() {
        return "TagInfo";
    }

    public final int productArity() {
        // Must equal the number of cases in productElement; productIterator and toString read
        // fields 0 through arity minus one.
        return 6;
    }

    public final Object productElement(int index) {
        switch (index) {
            case 0:
                return name;
            case 1:
                // Primitive fields are boxed because productElement returns Object; any index
                // outside 0..5 throws IndexOutOfBoundsException.
                return BoxesRunTime.boxToCharacter(delimiter);
            case 2:
                return BoxesRunTime.boxToInteger(position);
            case 3:
                return openTag;
            case 4:
                return closeTag;
            case 5:
                return arguments;
            default:
                throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        }
    }

    public final Iterator<Object> productIterator() {
        return ScalaRunTime$.MODULE$.typedProductIterator(this);
    }

    public final boolean canEqual(Object other) {
        return other instanceof TagInfo;
    }

    @Override
    public final int hashCode() {
        // Mixes each field's hash into a fixed seed and then finalizes with the arity 6; the array
        // hashes by identity, which keeps equal tags hashing alike since equals requires the same
        // array.
        return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714,
                Statics.anyHash(name)), delimiter), position), Statics.anyHash(openTag)),
                Statics.anyHash(closeTag)), Statics.anyHash(arguments)), 6);
    }

    @Override
    public final String toString() {
        // Yields the prefix followed by the fields in parentheses, for example TagInfo(name,...).
        return ScalaRunTime$.MODULE$._toString(this);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TagInfo)) {
            return false;
        }
        TagInfo tag = (TagInfo) other;
        // arguments are compared by reference
        return (name == null ? tag.name == null : name.equals(tag.name))
                && delimiter == tag.delimiter
                && position == tag.position
                && (openTag == null ? tag.openTag == null : openTag.equals(tag.openTag))
                && (closeTag == null ? tag.closeTag == null : closeTag.equals(tag.closeTag))
                && arguments == tag.arguments;
    }

    public TagInfo(String name, char delimiter, int position, String openTag, String closeTag, String[] arguments) {
        this.name = name;
        this.delimiter = delimiter;
        this.position = position;
        this.openTag = openTag;
        this.closeTag = closeTag;
        this.arguments = arguments;
        // Runs the Product trait's initializer after all fields are set.
        Product$class.$init$(this);
    }
}
