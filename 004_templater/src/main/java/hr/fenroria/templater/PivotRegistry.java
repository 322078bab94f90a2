/*
 * Holds the workbook's table and cache parts by file name, plus every PivotLink, and keeps pivot
 * references in step when rows or columns are inserted into a sheet. rebindRef and rebindRefAfter
 * walk all links. For each link they shift the cache source range when it belongs to the given
 * part and lies past from, and write the new text to the worksheetSource ref. They then do the
 * same for the pivot table's own location ref. hasCacheFor tells whether any link matches a part.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

final class PivotRegistry {

    public final DomWorkbook workbook;
    public final WorkbookProcessor cacheStore;
    /**
     * Keyed by the last path segment, the same key RelationHandler derives from a relationship
     * Target.
     */
    final HashMap<String, DocumentSource> tablesByName;
    final HashMap<String, DocumentSource> cachesByName;
    /**
     * Filled by RelationHandler, one entry per handled pivot relationship.
     */
    final ArrayList<PivotLink> links;

    public final void rebindRef(DocumentSource source, CellRange from, int numRows) {
        // locate pivot caches bound to this sheet
        Iterator<PivotLink> iterator = links.iterator();
        while (iterator.hasNext()) {
            PivotLink e = iterator.next();
            // shift the cached source range when it points into this sheet
            if (e.cacheSource instanceof OptionalValue && e.cacheTable instanceof OptionalValue
                    && e.sourceRefs instanceof OptionalValue) {
                Object sourceTable = ((OptionalValue) e.cacheTable).value;
                CellRange sourceRange = (CellRange) ((OptionalValue) e.sourceRefs).value;
                // Null-safe equality against the given part, so a null part matches only a null
                // cache table.
                if ((sourceTable == null ? source == null : sourceTable.equals(source)) && sourceRange.isBelow(from)) {
                    // The range is moved in place before formatting, so the stored link and the
                    // ref attribute written next agree.
                    sourceRange.moveRows(numRows);
                    ((Element) ((OptionalValue) e.cacheSource).value).setAttribute("ref", sourceRange.formatReference());
                }
            }
            // The pivot table's own location is shifted only when the link's part equals the given
            // one.
            if ((source == null ? e.cache == null : source.equals(e.cache)) && e.refs.isBelow(from)) {
                e.refs.moveRows(numRows);
                e.location.setAttribute("ref", e.refs.formatReference());
            }
        }
    }

    public final void rebindRefAfter(DocumentSource source, CellRange from, int numColumns) {
        // locate pivot caches bound to this sheet
        Iterator<PivotLink> iterator = links.iterator();
        while (iterator.hasNext()) {
            PivotLink e = iterator.next();
            // shift the cached source range when it points into this sheet
            if (e.cacheSource instanceof OptionalValue && e.cacheTable instanceof OptionalValue
                    && e.sourceRefs instanceof OptionalValue) {
                Object sourceTable = ((OptionalValue) e.cacheTable).value;
                CellRange sourceRange = (CellRange) ((OptionalValue) e.sourceRefs).value;
                if ((sourceTable == null ? source == null : sourceTable.equals(source)) && sourceRange.isRightOf(from)) {
                    sourceRange.moveColumns(numColumns);
                    ((Element) ((OptionalValue) e.cacheSource).value).setAttribute("ref", sourceRange.formatReference());
                }
            }
            // Here the link's part is compared with the given one by reference identity, not by
            // equals.
            if (e.cache == source && e.refs.isRightOf(from)) {
                e.refs.moveColumns(numColumns);
                e.location.setAttribute("ref", e.refs.formatReference());
            }
        }
    }

    public final boolean hasCacheFor(DocumentSource source) {
        return Stream2.anyMatch(JavaCollections.wrap(links), new PivotCacheMatcher(source));
    }

    /**
     * Each element produced by getRel is indexed under CacheIndex.key; a later element with the
     * same key replaces the earlier one.
     */
    static void indexByKey(HashMap<String, DocumentSource> tablesByName,
                                   Mapper getRel) {
        getRel.forEach(new KeyIndexer(tablesByName));
    }

    public PivotRegistry(DomWorkbook workbook, WorkbookProcessor cacheStore) {
        this.workbook = workbook;
        this.cacheStore = cacheStore;
        this.tablesByName = new HashMap<String, DocumentSource>();
        this.cachesByName = new HashMap<String, DocumentSource>();
        this.links = new ArrayList<PivotLink>();
    }

    private static final class KeyIndexer extends BaseFunction1 implements SerializableLambda {

        private final HashMap<String, DocumentSource> index;

        public KeyIndexer(HashMap<String, DocumentSource> index) {
            this.index = index;
        }

        @Override
        public final Object apply(Object o) {
            DocumentSource source = (DocumentSource) o;
            // Returns the value the key held before, or null when it was new.
            return index.put(CacheIndex.key(DomUtil.wrapSource(source)), source);
        }

    }

}
