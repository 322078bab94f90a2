/*
 * Right-aligns a value's text to a fixed width given as "padleft(width)" or
 * "padleft(width,filler)", cutting characters from the left when the text is longer.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.immutable.StringOps;
import scala.runtime.BoxesRunTime;

final class PadLeftFilter implements Filter {
  public static PadLeftFilter INSTANCE = new PadLeftFilter();

  private final char[] keyword = "padleft(".toCharArray();

  private PadLeftFilter() {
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
      // Without a second part the filler is a space; with one, only its first character is used.
      if (parts.length == 1) {
        filler = ' ';
      } else {
        filler = BoxesRunTime.unboxToChar(new StringOps(parts[1]).head());
      }
      String text = value.toString();
      StringOps fillerText = new StringOps(BoxesRunTime.boxToCharacter(filler).toString());
      // prepend size fillers, then keep only the last size characters
      scala.collection.mutable.StringBuilder stringBuilder = new scala.collection.mutable.StringBuilder();
      // For "padleft(5,0)" and 42: "00000" + "42" gives "0000042", and dropping the first 2
      // characters leaves "00042". The text "hello" at width 2 gives "lo".
      ret = stringBuilder.append((Object) fillerText.$times(new StringOps((String) Predef$.MODULE$.refArrayOps((Object[]) parts)
          .head()).toInt())).append((Object) text).toString().substring(text.length());
    }
    return ret;
  }
}
