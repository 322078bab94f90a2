/*
 * Detaches each given node from the fixed parent and returns it; DOM removeChild throws a
 * DOMException for a node that is not a child.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RemoveChildFunction extends AbstractFunction1<Node, Node> implements Serializable {
  public RemoveChildFunction(Node parent) {
    this.parent = parent;
  }

  @Override public Node apply(Node child) {
    return parent.removeChild(child);
  }
  private final Node parent;
}
