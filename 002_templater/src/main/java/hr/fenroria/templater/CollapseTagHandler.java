/*
 * Collapses the region named by `name` when its tag is "collapse" and the value tests as empty or
 * true, handing the templater either a plain name or a name paired with its level. handle loops to
 * strip Some wrappers and evaluates the emptiness test. It then delegates to resolveTag, which
 * picks the resize form and maps the templater's boolean result to a Handled value. The single
 * INSTANCE holds no state apart from its keyword.
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import scala.None$;
import scala.Some;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

/**
 * Collapses the named region when the tag is exactly "collapse" and the value counts as empty or is
 * Boolean true, as for the other collapse handlers. A Some is unwrapped and tested again.
 */
final class CollapseTagHandler implements TagHandler {
  /**
   * The constructor is private, so this shared instance is the only one.
   */
  public static CollapseTagHandler INSTANCE = new CollapseTagHandler();

  private final char[] keyword = "collapse".toCharArray();

  private CollapseTagHandler() {
  }

  /**
   * A level other than -1 resizes a TagPosition that pairs the name with its level; level -1
   * resizes by the bare name. Both forms return NESTED_TAGS only when resize returns true.
   */
  private static Handled resolveTag(String tag, int level, ITemplater templater) {
    Handled ret;
    String[] tmp;
    ITemplater.TagPosition[] tmp2;
    if (level != -1) {
      tmp2 = new ITemplater.TagPosition[1];
      tmp2[0] = new ITemplater.TagPosition(tag, level);
      if (templater.resize(tmp2, 0)) {
        ret = Handled.NESTED_TAGS;
      } else {
        ret = Handled.NOTHING;
      }
    } else {
      tmp = new String[1];
      tmp[0] = tag;
      if (templater.resize(tmp, 0)) {
        ret = Handled.NESTED_TAGS;
      } else {
        ret = Handled.NOTHING;
      }
    }
    return ret;
  }

  @Override
  public final Handled handle(Object tagValue, String tag, String name, int level, ITemplater templater) {
    try {
      Handled ret;
      // Each pass either ends with a result or replaces tagValue by the contents of a Some, so
      // Some(Some(null)) takes three passes and then collapses.
      while (true) {
        if (TextUtil.equalsIgnoreCase(tag, keyword)) {
          // Uses the same emptiness rules as the other collapse handlers, but here any
          // scala.collection.Map is checked, not only immutable ones. Boolean false and non-empty
          // values fall through.
          boolean t = ((Object) None$.MODULE$).equals(tagValue)
                  || (tagValue == null)
                  || (ScalaRunTime$.MODULE$.isArray(tagValue, 1) && (ScalaRunTime$.MODULE$.array_length(tagValue) == 0))
                  || (tagValue instanceof Iterable<?> && !((Iterable<?>) tagValue).iterator().hasNext())
                  || ((tagValue instanceof Iterator<?>) && !((Iterator<?>) tagValue).hasNext())
                  || ((tagValue instanceof Enumeration<?>) && !((Enumeration<?>) tagValue).hasMoreElements())
                  || ((tagValue instanceof Class<?>) && (((Class<?>) tagValue).getSuperclass() == Enum.class) && (((Object[]) ((Class<?>) tagValue).getMethod("values").invoke(null)).length == 0))
                  || (tagValue instanceof scala.collection.Iterable && ((scala.collection.Iterable) tagValue).isEmpty())
                  || ((tagValue instanceof scala.Enumeration) && ((scala.Enumeration) tagValue).values().isEmpty())
                  || ((tagValue instanceof String) && ((String) tagValue).isEmpty())
                  || ((tagValue instanceof Boolean) && BoxesRunTime.unboxToBoolean(tagValue))
                  || ((tagValue instanceof Map<?, ?>) && ((Map<?, ?>) tagValue).isEmpty())
                  || ((tagValue instanceof scala.collection.Map<?, ?>) && ((scala.collection.Map<?, ?>) tagValue).isEmpty());
          if (t) {
            ret = resolveTag(name, level, templater);
            break;
          } else if (tagValue instanceof Some<?>) {
            tagValue = ((Some<?>) tagValue).x();
          } else {
            ret = Handled.NOTHING;
            break;
          }
        } else {
          ret = Handled.NOTHING;
          break;
        }
      }
      return ret;
    } catch (Throwable thrown) {
      // Reflection failures from the enum check leave with their original checked type.
      throw rethrow(thrown);
    }
  }

  // rethrows checked reflection exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
