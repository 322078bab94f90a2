/*
 * Replaces an empty value with the literal text inside "empty(...)"; non-empty values, and tags
 * without an argument, pass through untouched.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.collection.immutable.Nil$;
import scala.runtime.ScalaRunTime$;

final class EmptyFilter implements Filter {
  public static EmptyFilter INSTANCE = new EmptyFilter();

  private final char[] keyword = "empty(".toCharArray();

  private EmptyFilter() {
  }

  @Override
  public final Object process(Object value, String tag) {
    Object replaced;
    String arg = TemplateUtils.extractArgument(tag, keyword);
    if (arg.isEmpty()) {
      replaced = value;
    } else {
      // Empty covers None, Nil, null, "", zero-length arrays and empty Scala or Java iterables.
      // With "empty(n/a)", a value of "" becomes "n/a" while 0 stays 0.
      if (((Object) None$.MODULE$).equals(value) || ((Object) Nil$.MODULE$).equals(value) || (null == value) || (value instanceof String && ((String) value).isEmpty()) || (ScalaRunTime$.MODULE$.isArray(value, 1) && (ScalaRunTime$.MODULE$.array_length(value) == 0)) || (value instanceof scala.collection.Iterable && ((scala.collection.Iterable) value).isEmpty()) || (value instanceof Iterable<?> && !((Iterable<?>) value).iterator().hasNext())) {
        replaced = arg;
      } else {
        replaced = value;
      }
    }
    return replaced;
  }
}
