/*
 * Removes the first child named XmlNames valueTag from the given element's parent and returns the
 * removed node, or UnitResult.VALUE when the parent has no such child.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ChildRemover extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object input) {
		Element node = (Element) input; 
		Node parent = node.getParentNode();
		Element valueNd = XmlNodes.firstChildNamed(DomUtil.nodeOf(parent), XmlNames.MODULE$.valueTag);
		return ElementOps.isNotNull(valueNd) ? parent.removeChild(ElementOps.wrap(valueNd)) : UnitResult.VALUE;
	}

	public ChildRemover() {}
}
