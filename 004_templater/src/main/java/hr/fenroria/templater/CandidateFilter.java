/*
 * Decides whether a matched template tag becomes a candidate writer and, if so, registers it in
 * the tag list, links aliases and optionally collects it. resolve builds a TemplateWriter from the
 * match, the captured parents, tag and shared option, and the owner's settings and text buffer. It
 * then runs an acceptance test against the owner's lastBlock and fieldStart state. Each accepted
 * writer is stored with a CandidateValueGetter that reads the owner's lastElement when it runs, so
 * its answer follows the owner's state at that later time.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class CandidateFilter implements TagResolver<TemplateWriter> {
    final WordTemplater owner;
    private final String tag;
    private final Option seenIds;
    private final Option shared;
    private final ArrayList parents;
    private final Option collector;

    @Override
    public final boolean resolve(Match match, TagList<TemplateWriter> tags) {
        TemplateWriter writer = TemplateWriterFactory.create(match, this.parents, this.tag, this.shared, this.owner.settings, this.owner.textBuffer);
        boolean accepted;
        // A defined shared option or a null lastBlock accepts at once. Otherwise a defined
        // collector, or a scope that already visited fieldStart, rejects. Failing those, the
        // writer is accepted if it lies after lastBlock, or if fieldStart orders after the
        // writer's source node (compareOrder > 0).
        if (!this.shared.isDefined()) {
            if (!ElementOps.isNull(this.owner.lastBlock)) {
                if (this.collector.isEmpty()) {
                    ArrayList visited = writer.scope.visited;
                    if (!visited.contains(ElementOps.wrap(this.owner.fieldStart))) {
                        if (writer.isAfter(ElementOps.wrap(this.owner.lastBlock))) {
                            accepted = true;
                        } else {
                            if (DomUtil.compareOrder(ElementOps.wrap(this.owner.fieldStart), writer.scope.sourceNode) > 0) {
                                accepted = true;
                            } else {
                                accepted = false;
                            }
                        }
                    } else {
                        accepted = false;
                    }
                } else {
                    accepted = false;
                }
            } else {
                accepted = true;
            }
        } else {
            accepted = true;
        }
        boolean result = accepted;
        if (accepted) {
            tags.add(writer, new CandidateValueGetter(this));
            // Aliases are linked only when a seen-id set is given and does not yet contain this
            // match's element. The list's current tag gets an alias first if it lacks one, so the
            // new writer can copy that alias.
            if (this.seenIds.isDefined() && !((HashSet) this.seenIds.get()).contains(match.element)) {
                TemplateWriter current;
                if (!(current = tags.current()).hasAlias) {
                    // With no path segments the alias is the marker plus "s:" plus the owner's
                    // next id; otherwise it is the last segment, so segments ["a","b"] give "b".
                    current.setAlias(current.scope.pathSegments.length == 0 ? new StringAppender().append(Markers.INSTANCE.marker).append("s:").append(this.owner.nextId()).toString()
                            : current.scope.pathSegments[current.scope.pathSegments.length - 1], tags);
                }
                writer.setAlias(current.alias, tags);
            }
            // When a collector is supplied, accepted writers are also appended to it, and the add
            // result is discarded.
            if (this.collector.isDefined()) {
                Boolean.valueOf(((ArrayList) this.collector.get()).add(writer));
            } else {
                UnitValue unit = UnitValue.VALUE;
            }
        } else {
            UnitValue unit = UnitValue.VALUE;
        }
        return result;
    }

    public CandidateFilter(WordTemplater owner, String tag, Option seenIds, Option shared, ArrayList parents, Option collector) {
        // A null owner throws at once, because resolve and the value getter both dereference it.
        if (owner == null) {
            throw null;
        } else {
            this.owner = owner;
            this.tag = tag;
            this.seenIds = seenIds;
            this.shared = shared;
            this.parents = parents;
            this.collector = collector;
        }
    }

    /**
     * Value function stored with each accepted writer; it asks the writer whether it has the
     * owner's current lastElement.
     */
    private final class CandidateValueGetter extends AbstractFunction implements Function1 {
        private final CandidateFilter resolver;

        @Override
        public final Object apply(Object value) {
            return ((TemplateWriter) value).hasOption(this.resolver.owner.lastElement);
        }

        public CandidateValueGetter(CandidateFilter resolver) {
            super();
            if (resolver == null) {
                throw null;
            } else {
                this.resolver = resolver;
            }
        }
    }
}
