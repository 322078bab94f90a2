/*
 * Holds one tag match and offers string checks used before parsing. One check looks for plain
 * doubled openers, another also spots openers that are percent-encoded once or twice, and a
 * decoder undoes those encodings.
 */
package hr.fenroria.templater;

/**
 * Represents a parsed tag
 */
final class ParsedTag {

  /**
   * Opener, name and one closer character, such as "{{x}".
   */
  public final String tag;
  public final char closer;
  public final String name;
  public final String[] args;
  public final String raw;
  /**
   * Offset of the match in the scanned string.
   */
  public final int start;

  public ParsedTag(String tag, char closer, int start, String raw, String name, String[] args) {
    this.tag = tag;
    this.closer = closer;
    this.start = start;
    this.raw = raw;
    this.name = name;
    this.args = args;
  }

  /**
   * Performs a fast check whether there's a possible tag opener in the string
   */
  public static boolean hasTagOpener(String value) {
    return !(value == null || (!value.contains("[[") && !value.contains("{{") && !value.contains("<<")));
  }

  /**
   * Performs a fast check whether there's a possible tag opener in the string, or a part of tag opener in the URL-encoded string.
   */
  public static boolean hasEncodedTag(String value) {
    // Only lowercase or uppercase hex pairs, each encoded once or twice, are recognized alongside
    // the plain openers.
    return !(value == null || (!value.contains("%5b%5b") &&
      !value.contains("%5B%5B") &&
      !value.contains("%255b%255b") &&
      !value.contains("%255B%255B") &&
      !value.contains("%7b%7b") &&
      !value.contains("%7B%7B") &&
      !value.contains("%257b%257b") &&
      !value.contains("%257B%257B") &&
      !value.contains("%3c%3c") &&
      !value.contains("%3C%3C") &&
      !value.contains("%253c%253c") &&
      !value.contains("%253C%253C") &&
      !hasTagOpener(value)));
  }

  /**
   * Percent-decodes the given string.
   */
  public static String percentDecode(String str) {
    // %25 is replaced first, so a double-encoded %255b turns into %5b and then into [. Other
    // percent sequences are left as they are.
    return str
      .replace("%25", "%")
      .replace("%5b", "[")
      .replace("%5d", "]")
      .replace("%5B", "[")
      .replace("%5D", "]")
      .replace("%7b", "{")
      .replace("%7d", "}")
      .replace("%7B", "{")
      .replace("%7D", "}")
      .replace("%3c", "<")
      .replace("%3e", ">")
      .replace("%3C", "<")
      .replace("%3E", ">");
  }


  /**
   * Checks whether this tag contains the given argument in the parameter list.
   */
  public final boolean hasArg(String dist) {
    // The comparison is exact and case-sensitive; dist must not be null.
    for (int i = 0; i < this.args.length; i++) {
      if (dist.equals(this.args[i]))
        return true;
    }
    return false;
  }

}
