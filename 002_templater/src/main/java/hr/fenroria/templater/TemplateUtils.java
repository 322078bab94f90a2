/*
 * Shared parsing helpers for filter and handler tags: runs of decimal digits, keyword prefix
 * tests, and extraction of the text between a keyword and the final character.
 */
package hr.fenroria.templater;

final class TemplateUtils {
  public static TemplateUtils INSTANCE = new TemplateUtils();

  private TemplateUtils() {
  }

  /**
   * Parses the tag characters from start up to end. "12" yields 12, while an empty range or any
   * non-digit yields -1.
   */
  public static int parseDigits(int start, int end, String tag) {
    int ret = 0;
    int index;
    for (index = start; index < end; index++) {
      char c = tag.charAt(index);
      if (c < '0' || c > '9') {
        // moves the index past the end so the result is rejected
        index = end;
      }
      ret = ret * 10 + c - '0';
    }
    if (end == index && index > start) {
      return ret;
    }
    return -1;
  }

  public static boolean startsWithIgnoreCase(String tag, char[] keyword) {
    int index;
    boolean found;
    index = 0;
    // The tag must be strictly longer than the keyword, so a bare keyword never matches.
    found = tag.length() > keyword.length;
    while (found && (index < keyword.length)) {
      int tagChar = tag.charAt(index);
      int keywordChar = keyword[index];
      // An uppercase tag letter matches its lowercase keyword letter, but not the reverse; the
      // keywords here are written in lowercase.
      found = (tagChar == keywordChar) || (tagChar >= 65 && (tagChar + 32) == keywordChar);
      index++;
    }
    return found;
  }

  public static String extractArgument(String tag, char[] key) {
    String arg;
    if (TextUtil.startsWithIgnoreCase(tag, key)) {
      // "join(, )" with key "join(" yields ", ": the key is dropped, and so is the last character.
      arg = tag.substring(key.length, tag.length() - 1);
    } else {
      arg = "";
    }
    return arg;
  }
}
