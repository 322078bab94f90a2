/*
 * Blanks out the value when the tag is "hide" and passes every other tag's value through.
 */
package hr.fenroria.templater;

final class HideFilter implements Filter {
  public static HideFilter INSTANCE = new HideFilter();

  private final char[] keyword = "hide".toCharArray();

  private HideFilter() {
  }

  @Override
  public final Object process(Object value, String tag) {
    Object ret;
    // Only the bare keyword matches, compared through TextUtil.equalsIgnoreCase.
    if (TextUtil.equalsIgnoreCase(tag, keyword)) {
      ret = "";
    } else {
      ret = value;
    }
    return ret;
  }
}
