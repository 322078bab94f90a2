/*
 * Function that CacheIdTracker applies to each table part. It raises the tracker's maxId to the
 * root element's id, skips an empty id, and returns the unit value.
 */
package hr.fenroria.templater;

final class IdAttributeListener extends AbstractFunction implements Mapper {
    private final CacheIdTracker owner;

    @Override
    public final Object apply(Object v1) {
        DocumentSource c = (DocumentSource) v1;
        String tempId = c.getRootElement().getAttribute("id");
        if (tempId.length() > 0) {
            owner.maxId = Math.max(owner.maxId, DomUtil.INSTANCE.parseInt(tempId));
        }
        return UnitValue.value;
    }

    public IdAttributeListener(CacheIdTracker owner) {
        this.owner = owner;
    }
}
