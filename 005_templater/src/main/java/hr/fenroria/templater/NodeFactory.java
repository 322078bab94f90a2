/*
 * Lazily holds one shared instance that creates element-free template nodes with line -1, all
 * sharing a single empty parts list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class NodeFactory {
    public static NodeFactory instance;
    private final ArrayList<TemplateElement> emptyParts;

    static {
        // The constructor stores itself in instance, so the object need not be assigned here.
        new NodeFactory();
    }

    public final TemplateNode createNode(final String head, final String tail, final String[] args) {
        return new TemplateNode(head, emptyParts, tail, args, -1);
    }

    private NodeFactory() {
        instance = this;
        emptyParts = new ArrayList<TemplateElement>();
    }
}
