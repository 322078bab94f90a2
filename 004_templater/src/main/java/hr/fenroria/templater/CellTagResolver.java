/*
 * Turns a tag match into a spreadsheet template cell built from the outer templater's shared
 * state. Cells whose table is excluded are dropped. Every other cell is registered with a setter
 * that calls the templater's setValue, and is bound or chained by name.
 */
package hr.fenroria.templater;

/**
 * Creates a cell for the match and registers it in the tag list
 *
 */
final class CellTagResolver implements TagResolver<TemplateCell> {
    final XlsxTemplater $outer;

    @Override
    public final boolean resolve(Match match, TagList<TemplateCell> tl) {
        TemplateCell cell = new TemplateCell(match, $outer.rootNode,
                $outer.processors, $outer.context, $outer.formatters, $outer.converters, $outer.settings,
                $outer.options);
        boolean testy;
        // The return is true when the cell has no table or its table is not excluded; when it is
        // false, nothing is stored, registered or bound.
        if (testy = cell.cellInfo.table.isEmpty() || !cell.cellInfo.table.get().excluded) {
            $outer.currentCell = cell;
            final class CellValueSetter extends AbstractFunction implements Mapper {
                private final CellTagResolver $outer;

                @Override
                public final Object apply(Object cell) {
                    return $outer.$outer.setValue(((TemplateCell) cell));
                }

                public CellValueSetter(final CellTagResolver $outer) {
                    if ($outer == null) throw null;
                    this.$outer = $outer;
                }
            }
            tl.register(cell, new CellValueSetter(this));
            if (cell.hasName) tl.bind(cell.tagName, cell);
            // The cell is chained only when a known-names set exists and lacks this tag.
            if ($outer.knownNames.isDefined() && !$outer.knownNames.get().contains(match.tag)) {
                TemplateCell last;
                // An unnamed current cell first gets a name: its last alias, or, when it has no
                // aliases, the marker prefix followed by "s:" and the templater identifier.
                if (!(last = tl.current()).hasName)
                    last.attach(last.cellInfo.aliases.length == 0 ?
                                    new StringAppender().append(Markers.MODULE$.prefix).append("s:").append($outer.identifier()).toString() :
                                    last.cellInfo.aliases[last.cellInfo.aliases.length - 1],
                            tl
                    );
                cell.attach(last.tagName, tl);
            }
        }
        return testy;
    }

    public CellTagResolver(final XlsxTemplater $outer) {
        if ($outer == null) throw null;
        this.$outer = $outer;
    }
}
