/*
 * Handles a path segment of the form "top(N)" by keeping at most the first N items of the current
 * value. Any Some wrappers are stripped first. The value is then cut according to its type: arrays
 * and Scala Seqs use take, and Java Lists use subList. If N is zero or less, the result is the
 * empty Scala list whatever the input type, and values that are not collections pass through
 * unchanged.
 */
package hr.fenroria.templater;

import java.util.List;

import scala.Predef$;
import scala.Some;
import scala.collection.Seq;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.StringOps;

final class TopSelector implements RefTransform {

    private final char[] prefixChars;

    // Reads N from a segment of the form "top(N)".
    private static int parseCount(String segment) {
        return new StringOps(
                segment.substring(4, segment.length() - 1)).toInt();
    }

    private TopSelector() {
        INSTANCE = this;
        prefixChars = "top(".toCharArray();
    }

    public static TopSelector INSTANCE;

    static {
        new TopSelector();
    }

    @Override
    public final Object transform(Object pathParent,
                                  Object current,
                                  String explicitType,
                                  String segment) {
        // Unwrap nested Some values before limiting the collection.
        while (true) {
            // The segment must start with "top(" in any letter case and be at least six characters
            // long, as in "top(1)"; otherwise the value is returned untouched, still wrapped.
            if (!TextUtil.startsWithIgnoreCase(segment, this.prefixChars) ||
                    segment.length() < 6) {
                return current;
            }
            // Some(Some(list)) is unwrapped twice down to the list; a Some holding null fails the
            // instanceof test and ends unwrapping with the Some itself as current.
            if (!(current instanceof Some && ((Some) current).x() instanceof Object)) {
                break;
            }
            Some<Object> some = (Some<Object>) current;
            Object inner = some.x();
            current = inner;
        }
        Object next;
        if (current instanceof Object[]) {
            Object[] arr = (Object[]) current;
            int top = parseCount(segment);
            if (top > 0) {
                next = Predef$.MODULE$.refArrayOps(arr).take(top);
            } else {
                next = Nil$.MODULE$;
            }
        } else if (current instanceof List) {
            List<Object> coll = (List<Object>) current;
            int top = parseCount(segment);
            if (top > 0) {
                // The end index is clamped because subList throws when end exceeds the size, so
                // top(10) on three items gives all three; the result is a view backed by the
                // original list.
                int end = Math.min(top, coll.size());
                next = coll.subList(0, end);
            } else {
                next = Nil$.MODULE$;
            }
        } else if (current instanceof Seq) {
            Seq<Object> coll = (Seq<Object>) current;
            int top = parseCount(segment);
            if (top > 0) {
                // Seq.take already allows a count larger than the length.
                next = coll.take(top);
            } else {
                next = Nil$.MODULE$;
            }
        } else {
            // Values that are not collections, including a Some holding null, come back as they
            // are.
            next = current;
        }
        return next;
    }
}
