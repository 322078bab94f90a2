package hr.fenroria.templater;

import org.w3c.dom.Node;

final class ChildRemover extends AbstractFunction1 implements Serializable {
    public ChildRemover(Node body) {
        this.body = body;
    }

    private final Node body;

    @Override
    public final Object apply(Object bodyElement) {     return body.removeChild((Node) bodyElement);     }
}
