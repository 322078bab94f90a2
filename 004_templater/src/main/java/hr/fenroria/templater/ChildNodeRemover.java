/*
 * Removes each given node from the captured body and returns the removed node; a node that is not
 * a child of body makes removeChild throw a DOMException.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

final class ChildNodeRemover extends AbstractFunction1 implements Serializable {
    public ChildNodeRemover(Node body) {
        this.body = body;
    }

    private final Node body;

    @Override
    public final Object apply(Object bodyElement) {     return body.removeChild((Node) bodyElement);     }
}
