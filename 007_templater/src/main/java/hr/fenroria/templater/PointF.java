/*
 * Holds a pair of float coordinates that cannot change after construction.
 */
package hr.fenroria.templater;

final class PointF {
    final float x;
    final float y;

    PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
