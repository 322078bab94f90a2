/*
 * Holds a single shared instance with the characters banned in sheet names and empty rule and
 * writer collections, plus a check for whether an element wraps a DOM attribute.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

final class Defaults {

  public static Defaults MODULE$;

  // characters that may not appear in sheet names
  final HashSet<Character> invalidChars;
  final ColumnInfo[] rules;
  final ArrayList<TableWriter> items;

  static {
    // The constructor assigns MODULE$, so building the instance here sets that field when the
    // class is loaded.
    new Defaults();
  }

  private Defaults() {
    MODULE$ = this;

    this.invalidChars = new HashSet<Character>(Arrays.asList(new Character[] { '[', ']', ':', '\t', '\r', '\n', '\\', '/', '*', '?' }));
    this.rules = new ColumnInfo[0];
    this.items = new ArrayList<TableWriter>(0);
  }

  /**
   * Returns true only for an AttrElement whose attribute field is a DOM Attr; any other element,
   * including null, gives false.
   */
  public static boolean isAttribute(final Element e) {
    if (e instanceof AttrElement) {
      return (((AttrElement)e).attribute instanceof Attr);
    }
    else {
      return false;
    }
  }

}
