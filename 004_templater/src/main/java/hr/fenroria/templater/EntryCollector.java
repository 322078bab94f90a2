/*
 * Gathers tables from sheet entries into one shared map keyed by table name. apply walks an
 * entry's tables and hands each one to an inner TableInfoCollector, which stores it in the outer
 * collector's map.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class EntryCollector extends AbstractFunction implements Mapper {
    /**
     * The caller supplies this map and it is filled in place, so a later table with the same name
     * replaces an earlier one.
     */
    public final HashMap tables;

    @Override
    public final Object apply(Object v1) {
        TemplateContext.SheetEntry sheetEntry = (TemplateContext.SheetEntry) v1;
        EntryCollector entryCollector = this;
        Stream2.foreach(ParseUtil.toStream(sheetEntry.tables), new TableInfoCollector(entryCollector));
        return UnitValue.VALUE;
    }

    // Puts each table of an entry into the collector's map under its name
    public final class TableInfoCollector extends AbstractFunction implements Mapper {
        private final EntryCollector collector;

        @Override
        public final Object apply(Object t) {
            TableDefinitions.Table info = (TableDefinitions.Table) t;
            // Returns the table that was stored under that name before, or null if there was none.
            return (TableDefinitions.Table) collector.tables.put(info.name, info);
        }

        public TableInfoCollector(EntryCollector entryCollector) {
            super();
            if (entryCollector == null) {
                throw null;
            }
            collector = entryCollector;
        }
    }

    public EntryCollector(HashMap tables) {
        super();
        this.tables = tables;
    }
}
