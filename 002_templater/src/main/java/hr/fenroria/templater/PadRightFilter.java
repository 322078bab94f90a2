/*
 * Left-aligns a value's text by appending filler characters up to the width given in
 * "padright(width)" or "padright(width,filler)", with a space as the default filler.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.immutable.StringOps;
import scala.runtime.BoxesRunTime;

final class PadRightFilter implements Filter {
  public static PadRightFilter INSTANCE = new PadRightFilter();

  private final char[] keyword = "padright(".toCharArray();

  private PadRightFilter() {
  }

  @Override
  public final Object process(Object value, String tag) {
    String arg = TemplateUtils.extractArgument(tag, keyword);
    Object ret;
    if (arg.isEmpty()) {
      ret = value;
    } else {
      String[] parts = new StringOps(arg).split(',');
      char filler;
      if (parts.length == 1) {
        filler = ' ';
      } else {
        filler = BoxesRunTime.unboxToChar(new StringOps(parts[1]).head());
      }
      StringOps text = new StringOps(value.toString());
      // padTo only adds characters, so text already at or beyond the width is returned whole; "ab"
      // with "padright(4,.)" gives "ab..".
      ret = text.padTo(new StringOps((String) Predef$.MODULE$.refArrayOps((Object[]) parts).head()).toInt(),
          BoxesRunTime.boxToCharacter(filler), Predef$.MODULE$.StringCanBuildFrom());
    }
    return ret;
  }
}
