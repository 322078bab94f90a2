/*
 * Resolves a matched reference tag. It wraps the templater's shared reference cell in a NamedNode
 * and records it with the templater. It then builds a TemplateCell from the match and the
 * templater's processors, context and settings. Unless the cell's table is excluded, the cell is
 * registered in the tag list with a callback that sets its value. When the templater has known
 * names and the tag is not among them, the cell is attached to the name of the tag list's current
 * cell. The return value tells whether the cell was registered.
 */
package hr.fenroria.templater;

/**
 * Create reference cell and reference tag
 *
 */
final class ReferenceTagResolver implements TagResolver<TemplateCell> {
    final XlsxTemplater $outer;

    @Override
    public final boolean resolve(Match match, TagList<TemplateCell> tl) {
        CellReferences.RefCell refCell = $outer.refCell;
        NamedNode node = new NamedNode<>(refCell.document,
                XmlNames.MODULE$.referenceTag, match.name,
                new RefCellWriter(match, refCell), new RefCellUpdater(refCell), refCell,
                new RefCellRangeSupplier(refCell));
        // The node is recorded even when the cell is skipped below because of an excluded table.
        $outer.namedNodes.add(node);
        TemplateCell cell = new TemplateCell(match, node, $outer.processors,
                $outer.context, $outer.formatters, $outer.converters, $outer.settings,
                $outer.options);
        boolean testy;
        // A cell with no table, or with a table that is not excluded, goes ahead; the assigned
        // flag becomes the return value.
        if (testy = cell.cellInfo.table.isEmpty() || !cell.cellInfo.table.get().excluded) {
            $outer.currentCell = cell;
            final class ReferenceValueSetter extends AbstractFunction implements Mapper {
                private final ReferenceTagResolver $outer;

                @Override
                public final Object apply(Object cell) {
                    return $outer.$outer.setValue(((TemplateCell) cell));
                }

                public ReferenceValueSetter(final ReferenceTagResolver $outer) {
                    if ($outer == null) throw null;
                    this.$outer = $outer;
                }
            }
            // Registration hands over a callback that routes the cell back to the templater's
            // setValue.
            tl.register(cell, new ReferenceValueSetter(this));
            if (cell.hasName) tl.bind(cell.tagName, cell);
            if ($outer.knownNames.isDefined() && !$outer.knownNames.get().contains(match.tag)) {
                TemplateCell last;
                // A nameless current cell is named first: with no aliases it gets the prefix, then
                // "s:", then a fresh identifier, and otherwise its last alias.
                if (!(last = tl.current()).hasName)
                    last.attach(last.cellInfo.aliases.length == 0 ?
                                    new StringAppender().append(Markers.MODULE$.prefix).append("s:").append($outer.identifier()).toString() :
                                    last.cellInfo.aliases[last.cellInfo.aliases.length - 1],
                            tl
                    );
                // The tag name is read after the possible attach above.
                cell.attach(last.tagName, tl);
            }
        }
        return testy;
    }

    public ReferenceTagResolver(final XlsxTemplater $outer) {
        // Throwing null raises NullPointerException, so the resolver cannot exist without its
        // templater.
        if ($outer == null) throw null;
        this.$outer = $outer;
    }
}
