/*
 * Appends a deep copy of each given element, imported into the stored document, as the last child
 * of the node held by the shared ObjectRef.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.ObjectRef;

final class AppendImportedFunction extends AbstractFunction1<Element, Node> implements Serializable {
  public AppendImportedFunction(Document document, ObjectRef target) {
    this.document = document;
    this.target = target;
  }

  @Override public Node apply(Element element) {
    // The target is read from the ObjectRef on every call, so reassigning its elem redirects later
    // appends.
    return ((Node) target.elem).appendChild(document.importNode(element, true));
  }
  private final Document document;
  private final ObjectRef target;
}
