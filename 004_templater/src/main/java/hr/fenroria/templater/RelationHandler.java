/*
 * Handles one relationship element. It finds the target pivot table part by file name, follows its
 * cacheId to the matching pivot cache entry, and follows that entry's relationship id to the cache
 * definition part. It then appends a PivotLink to the registry. A missing table or cache part
 * throws IllegalArgumentException, and a failed id lookup calls the matching thrower.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class RelationHandler extends BaseFunction1 implements SerializableLambda {

    public final PivotRelsLinker parent;
    public RelationHandler(PivotRelsLinker parent) {
        this.parent = parent;
    }

    @Override
    public final Object apply(Object o) {
        Element relEl = (Element) o;

        String tablePath = relEl.getAttribute("Target");
        // Keeps the text after the last '/', e.g. ../pivotTables/pivotTable1.xml gives
        // pivotTable1.xml; with no '/' the whole Target is kept.
        tablePath = tablePath.substring(tablePath.lastIndexOf('/') + 1);
        DocumentSource tablePart;
        if ((tablePart = parent.owner.registry.tablesByName.get(tablePath)) == null) {
            throw new IllegalArgumentException("Can't find table " + tablePath);
        }
        String tableId = tablePart.getDocument().getDocumentElement().getAttribute("cacheId");

        WorkbookProcessor styleDef = parent.owner.registry.cacheStore;

        // The first pivot cache entry whose cacheId equals the table's supplies the relationship
        // id used in the next lookup.
        String relId = Options.getOrElse(DomElements.firstChildMatching(
                DomUtil.toNode((Node) styleDef.getPivotCaches()), new CacheIdAttributeMatcher(tableId)),
                new MissingPivotCacheThrower(tableId)).getAttribute(DomUtil.MODULE$.relationIdAttribute);
        // The workbook element's child whose Id matches relId gives the path of the cache
        // definition, reduced below to its file name.
        String pvtPath = Options.getOrElse(
                DomElements.firstChildMatching(DomUtil.toNode((Node) styleDef.getWorkbookElement()), new IdAttributeMatcher(relId)),
                new MissingIdAttributeThrower(relId))
                        .getAttribute("Target");
        pvtPath = pvtPath.substring(pvtPath.lastIndexOf('/') + 1);

        DocumentSource cacheSource;
        if ((cacheSource = parent.owner.registry.cachesByName.get(pvtPath)) == null) {
            throw new IllegalArgumentException("Unable to find pivot cache: " + pvtPath);
        }

        // resolves a worksheet name to its document part
        final class SheetPartResolver extends BaseFunction1 implements SerializableLambda {
            /**
             * Kept so the resolver reaches the registry's cacheStore when PivotLink calls it
             * during construction.
             */
            private final RelationHandler handler;

            @Override
            public final Object apply(Object o) {
                String sheetName = (String) o;
                return handler.parent.owner.registry.cacheStore.findSheet(sheetName);
            }

            public SheetPartResolver(RelationHandler handler) {
                this.handler = handler;
            }
        }

        // The link binds parent.table to this table and cache; ArrayList.add returns true.
        return parent.owner.registry.links.add(new PivotLink(parent.table,
                tablePart.getDocument().getDocumentElement(),
                cacheSource.getDocument().getDocumentElement(),
                new SheetPartResolver(this)));
    }

}
