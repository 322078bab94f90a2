/*
 * Handles "collapse-to(sibling)" tags. When the value is empty or true, the region named by `name`
 * and the sibling named in the parentheses are resized together in one templater call. Unlike
 * "collapse", it acts only at level -1. Some wrappers are removed in a loop and the emptiness test
 * is repeated on their contents.
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import scala.None$;
import scala.Some;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class CollapseToTagHandler implements TagHandler {
  /**
   * The private constructor makes this the sole instance.
   */
  public static CollapseToTagHandler INSTANCE = new CollapseToTagHandler();

  private final char[] keyword = "collapse-to(".toCharArray();

  private CollapseToTagHandler() {
  }

  /**
   * Passing both names in one array lets the templater handle them as a single resize; the boolean
   * result becomes NESTED_TAGS or NOTHING.
   */
  private static Handled resizeTo(String tag, String sibling, ITemplater templater) {
    Handled ret;
    String[] tmp;
    tmp = new String[2];
    tmp[0] = tag;
    tmp[1] = sibling;
    if (templater.resize(tmp, 0)) {
      ret = Handled.NESTED_TAGS;
    } else {
      ret = Handled.NOTHING;
    }
    return ret;
  }

  @Override
  public final Handled handle(Object tagValue, String tag, String name, int level, ITemplater templater) {
    try {
      boolean tmp;
      Handled ret;
      String sibling;
      while (true) {
        // For "collapse-to(footer)" this yields "footer". A non-matching tag or "collapse-to()"
        // yields an empty string, which ends the handler.
        sibling = TemplateUtils.extractArgument(tag, keyword);
        if (sibling.isEmpty() || (level != -1)) {
          ret = Handled.NOTHING;
          break;
        }

        // Same emptiness test as the plain collapse handler, with Maps limited to java.util.Map
        // and Scala immutable Map.
        tmp = ((Object) None$.MODULE$).equals(tagValue)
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
                || ((tagValue instanceof scala.collection.immutable.Map<?, ?>) && ((scala.collection.immutable.Map<?, ?>) tagValue).isEmpty());
        if (tmp) {
          ret = resizeTo(name, sibling, templater);
          break;
        }
        // Any non-empty value other than a Some ends here; a Some is unwrapped and the loop tests
        // its contents.
        if (!(tagValue instanceof Some<?>)) {
          ret = Handled.NOTHING;
          break;
        }
        tagValue = ((Some<?>) tagValue).x();
      }
      return ret;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // rethrows checked reflection exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
