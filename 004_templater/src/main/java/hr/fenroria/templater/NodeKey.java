/*
 * A key around a DOM Node whose hash and equality come from XmlNodes; node is not final, so
 * changing it alters both.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

final class NodeKey
{
    Node node;

    @Override
    public final int hashCode() {
        final XmlNodes instance = XmlNodes.INSTANCE;
        return XmlNodes.nodeHash(this.node);
    }

    @Override
    public final boolean equals(final Object anotherObject) {
        final XmlNodes instance = XmlNodes.INSTANCE;
        return XmlNodes.matchesWrapper(this.node, anotherObject);
    }
}
