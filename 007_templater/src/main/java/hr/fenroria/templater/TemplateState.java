/*
 * Holds a template's name, its mode, its nodes in insertion order and its string parameters. It
 * can copy itself, and each node in the copy comes from TemplateNode.copy.
 */
package hr.fenroria.templater;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class TemplateState implements Cloneable {
    public String name;
    public TemplateMode mode = TemplateMode.DEFAULT;
    public final Map<String, TemplateNode> nodes = new LinkedHashMap();
    public final Map<String, String> params = new HashMap();

    public TemplateState() {
    }

    public static TemplateState create(TemplateMode mode) {
        TemplateState state = new TemplateState();
        state.mode = mode;
        return state;
    }

    /**
     * Cloning keeps every node, including nodes whose key is also a parameter name.
     */
    @Override
    public final Object clone() {
        return copy(true);
    }

    /**
     * E.g. with params {a} and nodes {a, b}, copy(false) keeps only node b, while copy(true) keeps
     * both; params are copied in full either way.
     */
    public final TemplateState copy(boolean includeAll) {
        TemplateState state = new TemplateState();
        state.name = this.name;
        state.mode = this.mode;
        state.params.putAll(this.params);
        // nodes whose key is also a parameter are copied only when includeAll is set
        for (Map.Entry<String, TemplateNode> entry : this.nodes.entrySet()) {
            if (includeAll || !this.params.containsKey(entry.getKey())) {
                state.nodes.put(entry.getKey(), ((TemplateNode) entry.getValue()).copy());
            }
        }
        return state;
    }
}
