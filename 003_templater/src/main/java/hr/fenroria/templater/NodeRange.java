/*
 * Immutable pairing of a Namespace with a start and an end position held as longs.
 */
package hr.fenroria.templater;

final class NodeRange {

    public final Namespace document;
    public final long start;
    public final long end;

    public NodeRange(Namespace document, long start, long end) {
        this.document = document;
        this.start = start;
        this.end = end;
    }

}
