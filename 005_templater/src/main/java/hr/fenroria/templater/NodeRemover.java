/*
 * Removes each given node from the fixed parent and returns it; renderXml uses it to empty an
 * element's children.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

import scala.runtime.AbstractFunction1;

final class NodeRemover extends AbstractFunction1<Node, Node> {

	private final Node parent;

	public NodeRemover(Node parent) {
		this.parent = parent;
	}

	@Override
	public final Node apply(final Node node) {
		return parent.removeChild(node);
	}
}
