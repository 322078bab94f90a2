package hr.fenroria.templater;

/**
 * Creates a cell for the match and registers it in the tag list
 *
 */
final class MsClosure7 implements TagResolver<TemplateCell> {
    final DocumentTemplater $outer;

    @Override
    public final boolean resolve(Match match, TagList<TemplateCell> tl) {
        TemplateCell cell = new TemplateCell(match, $outer.rootNode,
                $outer.processors, $outer.context, $outer.formatters, $outer.converters, $outer.settings,
                $outer.options);
        boolean testy;
        if (testy = cell.cellInfo.table.isEmpty() || !cell.cellInfo.table.get().excluded) {
            $outer.currentCell = cell;
            final class CellValueSetter extends AbstractFunction implements Mapper {
                private final MsClosure7 $outer;

                @Override
                public final Object apply(Object cell) {
                    return $outer.$outer.setValue(((TemplateCell) cell));
                }

                public CellValueSetter(final MsClosure7 $outer) {
                    if ($outer == null) throw null;
                    this.$outer = $outer;
                }
            }
            tl.register(cell, new CellValueSetter(this));
            if (cell.hasName) tl.bind(cell.tagName, cell);
            if ($outer.knownNames.isDefined() && !$outer.knownNames.get().contains(match.tag)) {
                TemplateCell last;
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

    public MsClosure7(final DocumentTemplater $outer) {
        if ($outer == null) throw null;
        this.$outer = $outer;
    }
}
