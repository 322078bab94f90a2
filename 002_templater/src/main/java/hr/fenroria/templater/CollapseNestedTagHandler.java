/*
 * Handles the "collapse-nested" tag for the region named by `name`. When the tag's value counts as
 * empty, or is Boolean true, it asks the templater to resize that region and every tag found under
 * it, so the whole nested block collapses in one call. handle decides whether to act, and
 * resolveNestedTags finds the nested tags by prefix and makes the single resize call. Some values
 * are unwrapped recursively before testing, and any other value leaves the template untouched.
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import scala.None$;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class CollapseNestedTagHandler implements TagHandler {
  /**
   * Separator between a parent tag name and its nested names; a tag counts as nested only if it
   * starts with the parent name followed by this character.
   */
  private final char marker;

  private final char[] keyword;

  public CollapseNestedTagHandler(char marker) {
    this.marker = marker;
    // Compared against the whole tag text, so only the bare keyword triggers this handler.
    this.keyword = "collapse-nested".toCharArray();
  }

  /**
   * Returns NESTED_TAGS when the templater reports that the resize succeeded, else NOTHING.
   */
  private Handled resolveNestedTags(String tag, ITemplater templater) {
    String beginning;
    StringContext context;
    Handled ret;
    final class StartsWithPredicate extends AbstractFunction1<String, Object> implements Serializable {
      private final String prefix;

      public StartsWithPredicate(String prefix) {
        this.prefix = prefix;
      }

      @Override
      public final Object apply(String tag) {
        return BoxesRunTime.boxToBoolean(tag.startsWith(this.prefix));
      }
    }
    // Three empty parts around two arguments make the interpolation yield just tag followed by
    // marker: tag "order" with marker '.' gives "order.", which matches "order.items" but not
    // "orders".
    context = new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"", "", ""}));
    beginning = context.s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{tag, BoxesRunTime.boxToCharacter(this.marker)}));
    // resize the tag together with every tag nested under it
    if (templater.resize((String[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) templater.tags()).filter(new StartsWithPredicate(beginning))).$plus$colon(tag, ClassTag$.MODULE$.apply(String.class)), 0)) {
      ret = Handled.NESTED_TAGS;
    } else {
      ret = Handled.NOTHING;
    }
    return ret;
  }

  @Override
  public final Handled handle(Object tagValue, String tag, String name, int level, ITemplater templater) {
    try {
      Handled ret;
      // Acts only at level -1 and only for the exact keyword; every other tag or level returns
      // NOTHING without inspecting the value.
      if (level == -1 && TextUtil.equalsIgnoreCase(tag, this.keyword)) {
        // Empty means None, null, a zero-length array, an exhausted Java Iterable, Iterator or
        // Enumeration, an enum class with no constants, an empty Scala collection, Scala
        // Enumeration, String or Map; Boolean true also collapses. The Iterator and Enumeration
        // checks only peek with hasNext, so nothing is consumed.
        if (((Object) None$.MODULE$).equals(tagValue) || (tagValue == null) || (ScalaRunTime$.MODULE$.isArray(tagValue, 1) && (ScalaRunTime$.MODULE$.array_length(tagValue) == 0)) || (tagValue instanceof Iterable<?> && !((Iterable<?>) tagValue).iterator().hasNext()) || ((tagValue instanceof Iterator<?>) && !((Iterator<?>) tagValue).hasNext()) || ((tagValue instanceof Enumeration<?>) && !((Enumeration<?>) tagValue).hasMoreElements()) || ((tagValue instanceof Class<?>) && (((Class<?>) tagValue).getSuperclass() == Enum.class) && (((Object[]) ((Class<?>) tagValue).getMethod("values").invoke(null)).length == 0)) || (tagValue instanceof scala.collection.Iterable && ((scala.collection.Iterable) tagValue).isEmpty()) || ((tagValue instanceof scala.Enumeration) && ((scala.Enumeration) tagValue).values().isEmpty()) || ((tagValue instanceof String) && ((String) tagValue).isEmpty()) || ((tagValue instanceof Boolean) && BoxesRunTime.unboxToBoolean(tagValue)) || ((tagValue instanceof Map<?, ?>) && ((Map<?, ?>) tagValue).isEmpty()) || ((tagValue instanceof scala.collection.immutable.Map<?, ?>) && ((scala.collection.immutable.Map<?, ?>) tagValue).isEmpty())) {
          ret = resolveNestedTags(name, templater);
        } else if (tagValue instanceof Some<?>) {
          // Some(x) is retested with its contents, so Some(Some("")) collapses while Some("text")
          // does not.
          ret = handle(((Some<?>) tagValue).x(), tag, name, level, templater);
        } else {
          ret = Handled.NOTHING;
        }
      } else {
        ret = Handled.NOTHING;
      }
      return ret;
    } catch (Throwable thrown) {
      // The reflective getMethod and invoke calls in the enum check can throw checked exceptions;
      // these propagate with their original type.
      throw rethrow(thrown);
    }
  }

  // rethrows checked reflection exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
