/*
 * Renders a group of writers that all sit in one common table. apply finds a table element visited
 * by every writer's scope and takes a start and an end writer from minBy over their scope nodes.
 * It finds the table rows that contain those two nodes and calls the owner's renderBetween with
 * that row span, the id set, depth, table name, enabled flag, the writers' bodies and the writers
 * themselves. If no common table exists, it throws IllegalArgumentException naming the captured
 * paths. Any throwable leaves through sneakyThrow unwrapped.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SharedTableResolver extends AbstractFunction implements Function1 {
    private final WordTemplater owner;
    public final String[] paths;
    private final int depth;
    private final ArrayList parents;
    private final LazyStringSetHolder context;
    private final String tableName;
    private final boolean enabled;
    private final LazyFlags node;

    @Override
    public final Object apply(Object value) {
        try {
            ArrayList writers = (ArrayList) value;
            // Candidates start as the first writer's visited elements that pass
            // TableElementFilter; an empty writers list makes get(0) throw.
            ArrayList shared = Stream2.filter(Names.copyList(((TemplateWriter) writers.get(0)).scope.visited), new TableElementFilter());
            // narrow the candidates down with the elements visited by every other writer
            for (int i = 1; i < writers.size(); i++) {
                // Each pass keeps only the candidates also found in writer i's visited list. For
                // example, first visited [T1,T2] and second visited [T2] leave [T2], and
                // headOption then takes the first remaining candidate.
                ArrayList previous = Names.copyList(shared);
                ArrayList visited = ((TemplateWriter) writers.get(i)).scope.visited;
                shared = Stream2.filter(previous, new ListContainsFilter(visited));
            }
            Option firstShared = Stream2.headOption(Names.copyList(shared));
            // Local failure supplier. fail always throws IllegalArgumentException with "Unable to
            // find shared table for " followed by the described paths, so it never returns
            // normally.
            final class MissingSharedTableThrower extends Supplier<NoValue> implements Function1 {
                private final SharedTableResolver parent;

                public final NoValue fail() {
                    StringAppender message = new StringAppender().append("Unable to find shared table for ");
                    throw new IllegalArgumentException(message.append(NumberChecks.describe((Object[]) this.parent.paths).toText()).toString());
                }

                @Override
                public final Object get() {
                    try {
                        throw fail();
                    } catch (Throwable undeclared) {
                        throw sneakyThrow(undeclared);
                    }
                }

                public MissingSharedTableThrower(SharedTableResolver parent) {
                    super();
                    if (parent == null) {
                        throw null;
                    }
                    this.parent = parent;
                }

                // rethrows any throwable without declaring it
                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            }
            MissingSharedTableThrower missing = new MissingSharedTableThrower(this);
            if (!firstShared.isEmpty()) {
                Element sharedTable = (Element) firstShared.get();
                // minBy, keyed on each writer's wrapped scope node and using the shared emptyTable
                // comparator, yields a pair of writers; its first is used as the start writer and
                // its second as the end writer.
                Tuple2 bounds = Stream2.minBy(Names.copyList(writers), new ElementKeyExtractor(), SharedTables.INSTANCE.emptyTable);
                Tuple2 pair;
                TemplateWriter first = (TemplateWriter) (pair = new Tuple2<>(bounds.first(), bounds.second())).first();
                TemplateWriter last = (TemplateWriter) pair.second();
                ArrayList rows = XmlNodes.childElementsNamed(DomUtil.contentOf((Node) sharedTable), WordmlTags.INSTANCE.rowTag);
                Element firstNode = ElementOps.wrap(first.scope.node);
                Element lastNode = ElementOps.wrap(last.scope.node);
                // Rows are the row-tag children of the table content. The start row is the first
                // row that is, or contains, the first writer's node, and the end row is found the
                // same way for the last writer.
                Option firstRow = CollectionOps.first(Names.copyList((Collection) rows), new DescendantOrSelfMatcher(firstNode));
                Option lastRow = CollectionOps.first(Names.copyList((Collection) rows), new DescendantOrSelfMatcher2(lastNode));
                WordTemplater templater = this.owner;
                Box idSet = this.owner.getIdSet(this.parents, this.context, this.node);
                int depth = this.depth;
                // Both rows are read with get, so each boundary writer's node must lie inside some
                // row of the shared table.
                Element startRow = (Element) firstRow.get();
                Element endRow = (Element) lastRow.get();
                Box name = new Box<>(this.tableName);
                boolean enabled = this.enabled;
                // The table name goes in a fresh Box on each call, and the writers are passed both
                // as collected bodies and as the raw list.
                templater.renderBetween(idSet, depth, startRow, endRow, name, enabled, Stream2.collect(Names.copyList(writers), new BodyAccessor()), writers);
                return UnitValue.VALUE;
            }
            // Reached only when no table element survived the intersection across all writers.
            throw missing.fail();
        } catch (Throwable undeclared) {
            // Checked and unchecked throwables alike leave here unwrapped, so callers see the
            // original exception type.
            throw sneakyThrow(undeclared);
        }
    }

    public SharedTableResolver(WordTemplater owner, String[] paths, int depth, ArrayList parents, LazyStringSetHolder context, String tableName, boolean enabled, LazyFlags node) {
        super();
        // A null owner throws at once, because apply calls getIdSet and renderBetween on it.
        if (owner == null) {
            throw null;
        } else {
            this.owner = owner;
            this.paths = paths;
            this.depth = depth;
            this.parents = parents;
            this.context = context;
            this.tableName = tableName;
            this.enabled = enabled;
            this.node = node;
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
