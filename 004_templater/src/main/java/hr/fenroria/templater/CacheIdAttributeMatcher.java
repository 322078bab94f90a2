/*
 * Matches elements whose cacheId attribute equals the captured id, with a null attribute matching
 * only a null id; the entry point here is map rather than apply.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class CacheIdAttributeMatcher extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object cache) {
        String attribute = ((Element) cache).getAttribute("cacheId");
        return attribute == null ? cacheId == null : attribute.equals(cacheId);
    }

    private final String cacheId;
    public CacheIdAttributeMatcher(String cacheId) {
        super();
        this.cacheId = cacheId;
    }
}
