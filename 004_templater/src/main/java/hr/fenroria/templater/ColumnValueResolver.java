/*
 * Turns a ChartDataBinder into the owner's match result for the writers bound to it. apply keeps
 * the captured items whose shared table is that binder and maps them to their option aliases as a
 * String array. It passes that array to collectMatches together with the id set from getIdSet, the
 * captured depth and table name, and the prefix of the first matching writer.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class ColumnValueResolver extends AbstractFunction implements Function1 {
    private final WordTemplater owner;
    private final int depth;
    private final ArrayList parents;
    private final LazyStringSetHolder context;
    private final String tableName;
    private final ArrayList items;
    private final LazyFlags node;

    @Override
    public final Object apply(Object value) {
        ChartDataBinder binder = (ChartDataBinder) value;
        ArrayList matching = Stream2.filter(Names.copyList(this.items), new ParentMatcher(binder));
        WordTemplater templater = this.owner;
        // If no item belongs to the binder, matching is empty and get(0) throws, so callers must
        // pass only binders that own at least one item.
        return templater.collectMatches((String[]) Stream2.toArray(Names.copyList(Stream2.map(Names.copyList(matching), new NameExtractor())), ArrayTags.INSTANCE.arrayOf(String.class)),
                this.owner.getIdSet(this.parents, this.context, this.node), this.depth, binder, ((TemplateWriter) matching.get(0)).prefix, this.tableName);
    }

    public ColumnValueResolver(WordTemplater owner, int depth, ArrayList parents, LazyStringSetHolder context, String tableName, ArrayList items, LazyFlags node) {
        super();
        if (owner == null) {
            throw null;
        } else {
            this.owner = owner;
            this.depth = depth;
            this.parents = parents;
            this.context = context;
            this.tableName = tableName;
            this.items = items;
            this.node = node;
        }
    }
}
