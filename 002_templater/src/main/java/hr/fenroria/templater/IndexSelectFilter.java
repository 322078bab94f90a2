/*
 * Picks one element by position when the reference is "at(n)", from an array, a java.util.List or
 * a Scala Seq, after unwrapping any Some.
 */
package hr.fenroria.templater;

import java.util.List;

import scala.Some;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;
import scala.runtime.ScalaRunTime$;

final class IndexSelectFilter implements RefTransform {
  public static IndexSelectFilter INSTANCE = new IndexSelectFilter();

  private final char[] keyword = "at(".toCharArray();

  private IndexSelectFilter() {
  }

  /**
   * Takes the text between "at(" and the last character, so "at(2)" gives 2. Non-numeric text
   * makes toInt throw NumberFormatException.
   */
  private static int parseIndex(String tag) {
    return new StringOps(tag.substring(3, tag.length() - 1)).toInt();
  }

  @Override
  public final Object transform(Object context, Object value, String tag, String ref) {
    Object ret;
    int index;
    while (true) {
      // Five characters is the shortest form: "at(" plus one digit plus the closing character.
      if (!TextUtil.startsWithIgnoreCase(ref, keyword) || (ref.length() < 5)) {
        ret = value;
        break;
      }
      // A Some holding a non-null value is unwrapped and retried; Some(null) falls through and is
      // returned unchanged.
      if (!(value instanceof Some<?>) || !(((Some<?>) value).x() instanceof Object)) {
        if (ScalaRunTime$.MODULE$.isArray(value, 1)) {
          // A negative or too-large index gives null instead of throwing, so [a, b] with "at(5)"
          // yields null.
          ret = (index = parseIndex(ref)) >= 0
                  && index < ScalaRunTime$.MODULE$.array_length(value)
                  ? ScalaRunTime$.MODULE$.array_apply(value, index) : null;
        } else if ((value instanceof List<?>)) {
          index = parseIndex(ref);
          ret = index >= 0
                  && index < ((List<?>) value).size() ? ((List<?>) value).get(index) : null;
        } else if ((value instanceof Seq<?>)) {
          index = parseIndex(ref);
          ret = index >= 0
                  && index < ((Seq<?>) value).size() ? ((Seq<?>) value).apply(index) : null;
        } else {
          // Values that cannot be indexed pass through untouched.
          ret = value;
        }
        break;
      }
      value = ((Some<?>) value).x();
    }
    return ret;
  }
}
