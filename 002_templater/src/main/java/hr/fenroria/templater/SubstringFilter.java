/*
 * Cuts a substring from a value's text using "substring(start)" or "substring(start,count)" with
 * unsigned decimal numbers; malformed numbers leave the value unchanged.
 */
package hr.fenroria.templater;

final class SubstringFilter implements Filter {
  public static SubstringFilter INSTANCE = new SubstringFilter();

  private final char[] keyword = "substring(".toCharArray();

  /**
   * Offset where the first number begins, just after the opening parenthesis.
   */
  private final int keywordLength = keyword.length;

  private SubstringFilter() {
  }

  @Override
  public final Object process(Object value, String tag) {
    Object ret;
    if (TemplateUtils.startsWithIgnoreCase(tag, keyword)) {
      String str;
      int end, index, start, extract;
      // The comma search starts after the keyword, so the first comma splits start from count.
      index = tag.indexOf(',', keywordLength);
      if (-1 == index) {
        // The last character is excluded as the closing parenthesis, so "substring(2)" parses the
        // single digit 2.
        start = TemplateUtils.parseDigits(keywordLength, tag.length() - 1, tag);
        if (start >= 0) {
          str = value.toString();
          // A start past the end yields "" instead of an exception, and a start equal to the
          // length also yields "".
          if (start > str.length()) {
            ret = "";
          } else {
            ret = str.substring(start);
          }
        } else {
          ret = value;
        }
      } else {
        str = value.toString();
        start = TemplateUtils.parseDigits(keywordLength, index, tag);
        extract = TemplateUtils.parseDigits(index + 1, tag.length() - 1, tag);
        if (start >= 0 && extract >= 0) {
          end = start + extract;
          if (start > str.length()) {
            ret = "";
          } else {
            // A count reaching past the end is clipped: "substring(2,10)" on "hello" gives "llo".
            if (str.length() < end) {
              ret = str.substring(start);
            } else {
              ret = str.substring(start, end);
            }
          }
        } else {
          ret = value;
        }
      }
    } else {
      ret = value;
    }
    return ret;
  }
}
