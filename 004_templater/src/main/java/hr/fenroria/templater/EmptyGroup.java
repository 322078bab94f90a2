/*
 * Holds one empty element list that stands for the group of every non-repeating `ElementContext`.
 */
package hr.fenroria.templater;

import java.util.LinkedList;

import org.w3c.dom.Element;

final class EmptyGroup {
  public static EmptyGroup INSTANCE;  // singleton object EmptyGroup
  /**
   * Shared by all those contexts, so adding to it would change the group of every one of them.
   */
  final LinkedList<Element> elements;

  static {
    new EmptyGroup();
  }

  private EmptyGroup() {
    INSTANCE = this;
    this.elements = new LinkedList<>();
  }
}
