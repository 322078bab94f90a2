/*
 * Wraps a fixed FieldHandler array as a TagContainer.
 */
package hr.fenroria.templater;

final class SegmentArray implements TagContainer {//NOSONAR
    private final FieldHandler[] segments;
    /**
     * Returns the stored array itself, not a copy.
     */
    @Override public final FieldHandler[] handlers() { return segments; }
    SegmentArray(FieldHandler[] segments) {
        this.segments = segments;
    }
}
