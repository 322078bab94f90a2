/*
 * For a sheet's document, loads the workbook part stored under the document's systemId. It walks
 * that part's element list head first, handing each element to a PivotRelsLinker built for this
 * linker and that document, then returns unit.
 */
package hr.fenroria.templater;

final class SheetPivotLinker extends BaseFunction1 implements SerializableLambda {

    public final PivotRegistry registry;

    public SheetPivotLinker(PivotRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final Object apply(Object o) {
        DocumentSource docEl = (DocumentSource) o;

        ElementList relPartElements = registry.workbook.getPart(docEl.systemId).elements();
        Transformer2 linker = new PivotRelsLinker(this, docEl);
        for (ElementList rest = relPartElements; !rest.isEmpty(); rest = (ElementList) rest.tail()) {
            linker.apply(rest.head());
        }

        return UnitValue.INSTANCE;
    }

}
