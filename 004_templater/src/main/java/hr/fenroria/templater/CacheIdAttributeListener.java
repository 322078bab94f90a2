/*
 * Function that CacheIdTracker applies to each pivot table part. It raises the tracker's
 * maxCacheId to the root element's cacheId, skips an empty value, and returns the unit value.
 */
package hr.fenroria.templater;

final class CacheIdAttributeListener extends AbstractFunction implements Mapper {
    private final CacheIdTracker owner;

    @Override
    public final Object apply(Object v1) {
        DocumentSource c = (DocumentSource) v1;
        String tempId = c.getRootElement().getAttribute("cacheId");
        if (tempId.length() > 0) {
            owner.maxCacheId = Math.max(owner.maxCacheId, DomUtil.INSTANCE.parseInt(tempId));
        }
        return UnitValue.value;
    }

    public CacheIdAttributeListener(CacheIdTracker owner) {
        this.owner = owner;
    }
}
