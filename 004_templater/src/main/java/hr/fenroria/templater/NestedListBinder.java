/*
 * Renders a range for one element. apply keeps the captured items whose scope context node is that
 * element. It then calls renderRange with the id set from parents, context and node, the captured
 * depth, table name and flag, and returns the unit value.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class NestedListBinder extends AbstractFunction implements Function1 {
    private final WordTemplater owner;
    private final int depth;
    private final ArrayList parents;
    private final LazyStringSetHolder context;
    private final String tableName;
    private final boolean flag;
    private final ArrayList items;
    private final LazyFlags node;

    @Override
    public final Object apply(Object value) {
        Element element = (Element) value;
        // Matching is by instance identity, so an element with no matching item gives an empty
        // list, which is still passed to renderRange.
        ArrayList matching = Stream2.filter(Names.copyList(this.items), new ModuleElementMatcher(element));
        this.owner.renderRange(this.owner.getIdSet(this.parents, this.context, this.node), this.depth, matching, this.tableName, this.flag);
        return UnitValue.VALUE;
    }

    public NestedListBinder(WordTemplater owner, int depth, ArrayList parents, LazyStringSetHolder context, String tableName, boolean flag, ArrayList items, LazyFlags node) {
        super();
        if (owner == null) {
            throw null;
        } else {
            this.owner = owner;
            this.depth = depth;
            this.parents = parents;
            this.context = context;
            this.tableName = tableName;
            this.flag = flag;
            this.items = items;
            this.node = node;
        }
    }
}
