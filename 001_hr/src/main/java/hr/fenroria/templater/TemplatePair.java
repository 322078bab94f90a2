/*
 * Holds one or two Segments in final fields; the one-argument constructor sets second to null.
 */
package hr.fenroria.templater;

final class TemplatePair {
    public final Segment first;
    public final Segment second;
    public TemplatePair(Segment first, Segment second) {
        this.first = first;
        this.second = second;
    }
    public TemplatePair(Segment first) {
        this.second = null;
        this.first = first;
    }
}
