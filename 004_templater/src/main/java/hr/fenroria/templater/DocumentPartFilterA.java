/*
 * Predicate that is true only for a part whose systemId is exactly word/document.xml; a null
 * systemId gives false.
 */
package hr.fenroria.templater;

final class DocumentPartFilterA extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        String str = ((DocumentSource) v1).systemId;
        return str != null && str.equals("word/document.xml");
    }

    public DocumentPartFilterA() {}
}
