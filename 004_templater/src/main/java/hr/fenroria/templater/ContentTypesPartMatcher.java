/*
 * Accepts a DocumentSource only when its systemId is exactly [Content_Types].xml; a null systemId
 * gives false.
 */
package hr.fenroria.templater;

final class ContentTypesPartMatcher extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        String systemId = ((DocumentSource) o).systemId;
        return systemId != null && systemId.equals("[Content_Types].xml");
    }

    public ContentTypesPartMatcher() {}
}
