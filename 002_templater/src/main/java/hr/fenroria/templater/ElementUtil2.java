/*
 * Static Node2 helpers: incrementCounter stores and returns the counter plus one, and nameOf
 * returns the tag's open marker.
 */
package hr.fenroria.templater;

abstract class ElementUtil2 {

  public static int incrementCounter(final Node2 e) {
    e.setCounter(e.getCounter() + 1);
    return e.getCounter();
  }

  public static String nameOf(final Node2 e) {
    return e.getTagInfo().openTag;
  }
}
