/*
 * Converts text between plain form and the OOXML _xHHHH_ escape form with one shared pattern: "_x"
 * plus four uppercase hex digits, which counts as an escape only when an underscore follows. Both
 * conversions clear and reuse a caller-supplied StringBuilder. When nothing matches, they return
 * the input instance itself. The single instance sits in MODULE$, set by the private constructor
 * that the static initializer runs.
 */
package hr.fenroria.templater;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OoxmlEscaper {
   public static OoxmlEscaper MODULE$;
   private final Pattern escapePattern;

   static {
      new OoxmlEscaper();
   }

   // decodes _xHHHH_ sequences; _x005F_ keeps the following sequence literal
   public final String unescape(String text, StringBuilder buffer) {
      if (text.contains("_x")) {
         final Matcher escapes;
         if ((escapes = escapePattern.matcher(text)).find()) {

            buffer.setLength(0);
            int pos = 0;

            do {
               int u = escapes.start();
               int k;
               // A match with no closing underscore is skipped, and pos stays put so the final
               // copy keeps it; "A_x0042_C" decodes to "ABC".
               if ((k = escapes.end()) < text.length() && text.charAt(k) == '_') {

                  buffer.append(text, pos, u);
                  // For "_x005F_x0041_" the next match starts at the underscore that closes
                  // _x005F; it is copied verbatim, giving "_x0041_".
                  if (text.startsWith("_x005F", u) && escapes.find()) {
                     buffer.append(text, escapes.start(), pos = escapes.end());
                  } else {
                     buffer.append((char) Integer.parseInt(text.substring(u + 2, u + 6), 16));
                     pos = k + 1;
                     // Restarting past the closing underscore stops it from opening another match,
                     // as it would in "_x0041_x0042_".
                     escapes.region(pos, text.length());
                  }
               }
            } while (escapes.find());

            buffer.append(text, pos, text.length());
            return buffer.toString();
         } else {
            return text;
         }
      } else {
         return text;
      }
   }

   // prefixes each literal _xHHHH_ sequence with _x005F
   public final String escape(String text, StringBuilder buffer) {
      if (text.contains("_x")) {
         final Matcher escapes;
         if ((escapes = escapePattern.matcher(text)).find()) {

            buffer.setLength(0);
            int pos = 0;

            do {
               int k;
               if ((k = escapes.end()) < text.length() && text.charAt(k) == '_') {
                  final int u = escapes.start();

                  buffer.append(text, pos, u);
                  // pos points at the closing underscore, so it is copied after the prefix:
                  // "_x0041_" becomes "_x005F_x0041_".
                  pos = k;
                  buffer.append("_x005F");
                  buffer.append(text, u, k);
               }
            } while (escapes.find());

            buffer.append(text, pos, text.length());
            return buffer.toString();
         } else {
            return text;
         }
      } else {
         return text;
      }
   }

   public static int hashStrings(String[] strings) {
      int hash = 0;
      for (int i = 0; i < strings.length; ++i) {
         // Summing makes the result independent of part order and lets it wrap on overflow; an
         // empty array gives 0, and a null element throws NullPointerException.
         hash += strings[i].hashCode();
      }
      return hash;
   }

   private OoxmlEscaper() {
      MODULE$ = this;
      escapePattern = Pattern.compile("_x[0-9A-F]{4}");
   }
}
