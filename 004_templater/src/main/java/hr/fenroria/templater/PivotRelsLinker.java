/*
 * Processes a relationships part. The child elements of the part's root that pass TypeFilter are
 * each handed to a RelationHandler bound to this linker, which exposes the owner and the table.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

final class PivotRelsLinker extends BaseFunction1 implements SerializableLambda {

    public final SheetPivotLinker owner;
    public final DocumentSource table;

    public PivotRelsLinker(SheetPivotLinker owner, DocumentSource table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final Object apply(Object o) {
        DocumentSource relFile = (DocumentSource) o;

        Stream2.of(
                JavaCollections.wrap(DomElements.childElementsMatching(DomUtil.toNode((Node) relFile.getRootElement()), new TypeFilter()))
        ).forEach(new RelationHandler(this));

        // Unit is returned because all the work happens in the handler.
        return UnitValue.INSTANCE;
    }

}
