/*
 * Formats a non-String value with the pattern given in "format(...)".
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;

final class FormatFilter implements Filter {
  public static FormatFilter INSTANCE = new FormatFilter();

  private final char[] keyword = "format(".toCharArray();

  private FormatFilter() {
  }

  @Override
  public final Object process(Object value, String tag) {
    String arg;
    Object ret;
    // Strings skip formatting entirely, whatever the pattern.
    if (value instanceof String) {
      ret = value;
    } else {
      arg = TemplateUtils.extractArgument(tag, keyword);
      if (arg.isEmpty()) {
        ret = value;
      } else {
        if (value == null) {
          // A null value becomes an empty string rather than "null".
          ret = "";
        } else {
          // Follows Java String.format rules with the value as the sole argument, so
          // "format(%05d)" turns 42 into "00042".
          ret = new StringOps(arg).format((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{value}));
        }
      }
    }
    return ret;
  }
}
