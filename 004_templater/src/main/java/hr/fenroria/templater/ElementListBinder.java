/*
 * Does the same row rendering as ElementBinder, but draws the writers from the captured items list
 * instead of parents. apply keeps the items whose first scope parent element is the given element.
 * It then calls renderRows with the id set, the captured depth, table name and flag, and returns
 * the unit value.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ElementListBinder extends AbstractFunction implements Function1 {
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
        WordTemplater templater = this.owner;
        Box idSet = this.owner.getIdSet(this.parents, this.context, this.node);
        int depth = this.depth;
        // parents still feeds getIdSet here; only the filtered writer list comes from items.
        templater.renderRows(idSet, depth, Stream2.filter(Names.copyList(this.items), new FirstChildMatcher2(element)), this.tableName, this.flag);
        return UnitValue.VALUE;
    }

    public ElementListBinder(WordTemplater owner, int depth, ArrayList parents, LazyStringSetHolder context, String tableName, boolean flag, ArrayList items, LazyFlags node) {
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
